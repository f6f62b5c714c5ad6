/*
 * Loads a saved audio cache in the background and reports the outcome over a local broadcast. Each
 * request names a file. If the file is missing, the result is FILE_NOT_FOUND; otherwise read
 * parses it and the map is handed to AudioCacheService.registerCache. The broadcast action ends in
 * the result and carries the filename and the caller's MERGE_AND_DELETE flag, so receivers can
 * match the reply to the request.
 */
package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads the cache of the app's file FILENAME, registers it with
// AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
// the FILENAME and the MERGE_AND_DELETE of the request.
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.Telnovio.inc.galau.extra.";

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   // onCreate

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is dropped without sending any broadcast.
        if (null == intent) return;

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Starts as ERROR, so a read or parse failure still broadcasts ERROR; the exception is
        // only printed.
        String result = "ERROR";

        // Checking for the file first reports a missing file as FILE_NOT_FOUND instead of as an
        // IOException from openFileInput.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.Telnovio.inc.galau.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
        // The flag is passed back unchanged, false when absent; this service itself never merges
        // or deletes.
        broadcastIntent.putExtra(EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }   // onHandleIntent

    // Reads a cache from the app's file of the given name, as AudioCacheSaver wrote it.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Items go straight into items, bypassing itemFor, changed and trim, so while loading no
        // listener is told and no file is deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.saved = object.getBoolean("saved");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            // Putting entries in file order into the access-ordered map keeps the file's first
            // entry least recently used, the same order the saver writes.
            cache.items.put(item.key, item);
        }
        return cache;
    }   // read

}   // class AudioCacheLoader
