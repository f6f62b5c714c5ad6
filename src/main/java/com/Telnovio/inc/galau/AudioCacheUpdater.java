package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// On SET_DOWNLOADED, marks KEY downloaded at PATH in the cache of the file
// AUDIO_CACHE_FILENAME (not the current one) and saves that file; then
// broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.Telnovio.inc.galau.extra.";
    private static final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   // onCreate

    // The updater is started with startForegroundService, so it goes into the foreground.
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
        if (null == intent || !"com.Telnovio.inc.galau.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";

        try {
            // The cache registered for the file, or else the one the file holds.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (null == cache) {
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setItemPath(key, path);
            cache.setItemSaved(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "KEY", key);
        broadcastIntent.putExtra(EXTRA + "PATH", path);
        broadcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }   // onHandleIntent

}   // class AudioCacheUpdater
