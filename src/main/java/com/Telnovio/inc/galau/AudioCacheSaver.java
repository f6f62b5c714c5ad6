package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the cache registered for FILENAME to the app's file of that name,
// and broadcasts SAVED or ERROR with the FILENAME.
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.Telnovio.inc.galau.extra.";
    private static final int NOTIFICATION_ID = 1;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   // onCreate

    // The saver is started with startForegroundService, so it goes into the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) return;

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (null != cache) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.Telnovio.inc.galau.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }   // onHandleIntent

    // Writes a cache to the app's file of the given name: a JSON array of
    // its items, the least recently used first.
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        synchronized (cache) {
            for (CacheItem item : cache.items.values()) {
                JSONObject object = new JSONObject();
                object.put("key", item.key);
                object.put("path", item.path);
                object.put("size", item.size);
                object.put("saved", item.saved);
                object.put("state", item.state.name());
                array.put(object);
            }
        }

        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }   // write

}   // class AudioCacheSaver
