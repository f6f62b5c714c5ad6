package com.Telnovio.inc.galau;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL")
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * 1*1024 gives 1024, and every new AudioCacheMap is built with this value.
     */
    static int defaultCacheSize() { return 1*1024; }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * This counts the downloads that keep the service in the foreground. It goes up once per
     * started download and down on a counted finish, cancel or error. It is clamped at 0, and
     * reaching 0 saves the cache if it changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * This is null whenever no download is pending. Removing the last entry sets it back to null,
     * and isPending and addPendingDownload both handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty string means there is no current file, or no file waiting to load.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * These guard against starting a second load or save for the same file while one is in
     * progress. They are reset to "" when the matching broadcast arrives, and in onCreate and
     * onDestroy.
     */
    private String loadingFileName;
    private String savingFileName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // This is a map keyed by file names, of the audio cache map objects.
    private static Map<String, AudioCacheMap> cacheMaps;

    // This listener object is passed to each audio cache map, and
    // will be called when any modification is made to the cache.
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheState status)
        {
            // Remember when the cache was last modified, so that we can
            // tell whether it has changed since the last save.
            lastChangeTime = System.currentTimeMillis();

            // We now broadcast a message.
            broadcastStatusChange(key, status);

            // Now call the status listener method, if it is set.
            if (null != statusListener) {
                statusListener.onStatusChange(key, status);
            }

        }   // onStatusChange
    };  // cacheStatusListener

    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    // Called from the cacheStatusListener to broadcast a status change message.
    void broadcastStatusChange(String key, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.STATUS", status.name());
        intent.putExtra("com.Telnovio.inc.galau.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastStatusChange

    // This utility method adds an entry to the set of pending downloads.
    // If the set has not yet been initialized then it is created.  An entry
    // is removed when the download broadcasts that it has finished, been
    // cancelled or failed.
    private void addPendingDownload(String fromPath)
    {
        if (null == pendingDownloads)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromPath);
    }   // addPendingDownload

    // This is our broadcast manager, and is used to set up listeners.
    LocalBroadcastManager broadcastManager;

    // Tells whether the cache has been modified since it was last saved.
    private boolean hasChangedSinceSave()
    {
        // The comparison is strictly greater. Both times start at 0, so a fresh service reports no
        // change, and a change in the same millisecond as a save start counts as saved.
        return lastChangeTime > lastSaveTime;
    }   // hasChangedSinceSave

    // This utility method is called to get the notification builder object.  If it is
    // called and not yet initialized, it is done here, and will be reused as needed.
    private NotificationCompat.Builder getNotificationBuilder() {

        if (null == notificationBuilder) {
            // This channel id has to match the channel created in onCreate for Android O and
            // later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }   // getNotificationBuilder

    // Counts another active download and puts the service into the foreground
    // with the given notification.
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }   // startDownloadForeground

    // This method registers the cache object for a file.  It will create the
    // mapping if it is not present, and will remove the record if the
    // cache object is null.
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (null == filename || filename.length() < 1) return;

        // The registry is static and shared by every instance of the service. It is created lazily
        // on the first registration. ConcurrentHashMap rejects null values, which is why a null
        // cache removes the entry instead of being put.
        if (null == cacheMaps)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (null == cacheMaps) return;

        // If the cache parameter is null, this has the effect of removing the
        // cache for the specified file name.
        if (null == cache) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cache);
        }

    }   // registerCache

    // Clients can call this to get the registered cache for a given file.
    public static AudioCacheMap getCache(String filename) {
        if (null == filename || filename.length() < 1) return null;
        if (null == cacheMaps) return null;
        return cacheMaps.get(filename);
    }   // getCache

    // Saves the current cache if it has changed since the last save.
    private void saveIfChanged()
    {
        if (!hasChangedSinceSave()) return;
        // With no current file name this does nothing, because startSaving ignores empty names.
        startSaving(currentFileName, cache);
    }   // saveIfChanged

    // Remembers that the given cache file could not be found.
    private static void markNotFound(Context context, String filename)
    {
        if (null == filename || filename.length() < 1) return;
        // The flag is stored as "notfound_" plus the file name and is read by requestLoad. apply()
        // writes it asynchronously.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null == sp) return;
        SharedPreferences.Editor editor = sp.edit();
        if (null == editor) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }   // markNotFound

    // This is called by clients to get the cache directory that is in use.
    public final String getCacheDirectory()
    {
        return (null == cache) ? "" : cache.getCacheDirectory();
    }   // getCacheDirectory

    // Clients call this to set the size of an item in the cache.
    public final void setItemSize(String key, int size)
    {
        if (null == cache) return;
        cache.setItemSize(key, size);
    }   // setItemSize

    // Clients call this to update the size and state of an item in the cache.
    public final void updateItem(String key, int size, CacheItem.CacheState status)
    {
        if (null == cache) return;
        cache.updateItem(key, size, status);
    }   // updateItem

    // Clients call this to set the current (cache-related) state of an item
    // that is in the cache.
    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (null == cache) return;
        cache.setItemStatus(key, status);
    }   // setItemStatus

    // This is called internally to broadcast that a "to path" has been downloaded
    // from the given source file.
    final void broadcastDownloaded(String fromPath, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
        intent.putExtra("com.Telnovio.inc.galau.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastDownloaded

    // Clients call this to set whether a cache item is saved or unsaved.
    public final void setItemSaved(String key, boolean saved)
    {
        if (null == cache) return;
        cache.setItemSaved(key, saved);
    }   // setItemSaved

    // This downloads a file to the cache directory.
    public final boolean download(String fromPath, boolean overwrite, boolean autoPlay, PendingIntent pi) {
        // A download already in progress reports success without starting a second one. isPending
        // is false for null, so the null checks below still apply.
        if (isPending(fromPath)) return true;    // Already in progress

        if (null == cache || null == fromPath || fromPath.length() < 1) return false;

        // If we do not want to overwrite files, and the item is downloaded and
        // the destination file exists, then we broadcast that it is already there.
        if (!overwrite) {
            // The download is skipped only when the item is both marked downloaded and its file
            // exists. The item is then reset to READY.
            if (cache.isDownloaded(fromPath)) {
                String toPath = cache.getItemPath(fromPath);
                File f = new File(toPath);
                if (f.exists()) {
                    cache.setItemStatus(fromPath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromPath, toPath);
                    return true;   // Would have downloaded it, it is just already there
                }
            }    // If it is saved *AND* the file exists
        }    // If we are not going to overwrite

        // Storage is checked before the notification is built, so a refused download neither
        // enters the foreground nor bumps the counter.
        if (!StorageUtils.isStorageWritable()) return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every download calls startForeground with the same notification id. The counter decides
        // when the foreground state ends.
        startDownloadForeground(notification);
        cache.setItemStatus(fromPath, CacheItem.CacheState.QUEUED);

        // Make sure that the cache directory exists before the download starts.
        File cacheDir = new File(cache.getCacheDirectory());
        // The result is ignored, because mkdirs also returns false when the directory already
        // exists.
        cacheDir.mkdirs();

        // The path is stored in the cache first, and the intent then reads it back from the cache.
        String toPath = cache.makeItemPath(fromPath);
        cache.setItemPath(fromPath, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.TO_PATH", cache.getItemPath(fromPath));
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.ACCEPT_HEADER", "audio/*");

        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.AUTOPLAY",               autoPlay);
        // The downloader echoes this name back, and the receiver compares it with the current file
        // to decide whether the result belongs to the current cache.
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.AUDIO_CACHE_FILENAME",   currentFileName);
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.TIMESTAMP",              System.currentTimeMillis());

        if (null != pi)
            downloadIntent.putExtra("com.Telnovio.inc.galau.extra.AUTOPLAY_INTENT", pi);

        // The downloader never overwrites.
        downloadIntent.putExtra("com.Telnovio.inc.galau.extra.OVERWRITE", false);

        // An HTML response is not accepted as an audio file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.Telnovio.inc.galau.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        startService(downloadIntent);

        // The path is marked pending only after the downloader has been started.
        addPendingDownload(fromPath);
        return true;
    }   // download

    // This listener is passed to each new cache map, and is called by
    // that object when it has tried to delete a file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // This field has to be declared above the cache field, whose initializer passes it to the
        // first map. Field initializers run in textual order, so a later declaration would hand
        // that map a null listener.
        @Override
        public void onDeleteResult(final String key, final String path, boolean result)
        {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }   // onDeleteResult
    };  // deleteListener

    // This will be the current cache object.
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // This is called internally to mark that a "to path" has been deleted
    // from the given source file.  The key is the source path.
    final void broadcastDeleted(String fromPath, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
        intent.putExtra("com.Telnovio.inc.galau.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastDeleted

    // This is called internally to send an error message where the error is
    // not specific to any given source file.
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that does not belong to any source file.
        // broadcastErrorFor fills it in.
        intent.putExtra("com.Telnovio.inc.galau.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }   // broadcastError

    // Clients can call this to set the current file in the cache manager.  If
    // the filename is zero-length then this does nothing.  If the name is
    // unchanged from what it already is set to, then we do nothing.
    // <p>If we have a current cache object and a current filename, then the
    // current cache is registered and saved before switching.
    public final void setCurrentFile(String filename)
    {
        // The filename must not be null, because length() is called on it directly.
        if (filename.length() <= 0) return;
        if (null != cache) {
            // Re-selecting the current file does nothing.
            if (filename.equals(currentFileName)) return;
            // With no current file yet, the existing unnamed cache is merged into the new one
            // instead of being saved under a name.
            if (null == currentFileName || currentFileName.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            // The outgoing cache is registered and saved under its old name before the switch, and
            // it is not merged into the new file's cache.
            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        switchToFile(filename, false);
    }   // setCurrentFile

    // Starts the loader for the given cache file; a response is broadcast later.
    final void startLoading(String filename)
    {
        // The name is recorded before the loader starts, so a repeat request for the same file is
        // ignored until a reply clears it.
        if (null == filename || filename.length() < 1 || filename.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        // If we were waiting to load this file, then we should forget that now.
        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }   // startLoading

    // This is called internally when a cache file has been loaded.
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastLoaded

    // Switches the current cache to the one registered for the given file.
    // If there is none, a new cache is created and registered, and the
    // loader is started for the file.
    private void switchToFile(String filename, boolean switchCaches)
    {
        AudioCacheMap theCache = getCache(filename);

        // If we do not have a cache object for this file, then we won't even
        // check the file system for an already-saved one.  That is the loader's
        // job.
        if (null == theCache) {
            AudioCacheMap initialCache = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // Only the first switch, made while no file name is set yet, carries the entries of
            // the unnamed cache into the new one.
            if (switchCaches && null != initialCache) cache.merge(initialCache);

            // The new map is registered before the load starts, so the LOADED handler can find it
            // with getCache when it calls switchToFile.
            registerCache(filename, cache);

            // Finally we start loading the file.
            startLoading(filename);
        } else {

            // The cache already exists.
            theCache.deleteListener = deleteListener;
            theCache.statusListener = cacheStatusListener;

            // If requested, merge the current cache into it.
            if (switchCaches && null != cache && theCache != cache) {
                theCache.merge(cache);
            }
            cache = theCache;
        }

        // The name is updated only after the cache reference has been swapped.
        currentFileName = filename;

    }   // switchToFile

    // Saves the current cache under the given file name.
    private void saveCache(String filename)
    {
        startSaving(filename, cache);
    }   // saveCache

    // Registers the cache under the file name and starts the cache saver,
    // unless a save for that file is already in progress.
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (null == filename || filename.length() < 1 ||
            null == map ||
            filename.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The saver intent carries only the file name, so the map is registered under that name
        // before the saver is started.
        registerCache(filename, map);

        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();

        // A save is started as a foreground service, so on Android O and later the saver must call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, intent);
    }   // startSaving

    // This is called internally when the cache saver has saved the cache.
    void broadcastCacheSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastCacheSaved

    // This is called internally to broadcast that a load or save operation
    // for the given file has been cancelled.
    final void broadcastCancelled(String fromPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", fromPath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastCancelled

    // Tells whether a download for the given "from" path is pending.
    final boolean isPending(String fromPath)
    {
        if (null == pendingDownloads) return false;
        if (null == fromPath) return false;
        return pendingDownloads.contains(fromPath);
    }   // isPending

    // This is called internally when a requested file is already in the cache.
    private void broadcastAlreadyInCache(String fromPath, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
        intent.putExtra("com.Telnovio.inc.galau.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);

    }   // broadcastAlreadyInCache

    /**
     * This may be null, and cacheStatusListener checks it before calling.
     */
    private AudioCacheApi.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }   // onBind

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so they can only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance makes no sound, and the channel is hidden on the lock screen and
            // shows no badge, lights or vibration.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // If there is already a usable cache object, then it stays in play.
        AudioCacheMap initialCache = cache;
        // The map built at construction is kept unless it is null or the shared EMPTY map. The
        // status listener is attached in either case, because the field initializer does not
        // attach it.
        boolean hasInitialCache = (null != initialCache && initialCache != AudioCacheMap.EMPTY);
        if (!hasInitialCache) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // This is the downloads filter/broadcast receiver
        if (null == downloaderReceiver) {

            IntentFilter filter = new IntentFilter("com.Telnovio.inc.galau.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Telnovio.inc.galau.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Telnovio.inc.galau.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Telnovio.inc.galau.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Telnovio.inc.galau.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }   // If the downloader is not yet registered

        // This is the audio cache saver
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name once the receiver is registered means no save is treated as in
                // progress.
                savingFileName = "";
            }
        }

        // This is the audio cache loader
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // This is the audio cache updater
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }   // onCreate

    @Override
    public void onDestroy() {

        // my *OWN* file downloader receiver
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // my *OWN* audio cache saver
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }   // If we need to un-register from the audio cache saver

        // my *OWN* audio cache loader
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // my *OWN* audio cache updater
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache now, if it has changed.
        saveIfChanged();

        if (null != cache) {
            cache.statusListener = null;
            // The map can outlive this service in the static registry, so its listeners are
            // detached to stop it calling back into a destroyed service.
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }   // onDestroy

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }   // onLowMemory

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action of the intent tells us what to do.
        String action = intent.getAction();

        if (action.equals("com.Telnovio.inc.galau.AudioCache.action.START")) {
            // No need to do anything right in here

        } else if (action.equals("com.Telnovio.inc.galau.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
            // An empty FILENAME falls back to the current file.
            if ((null == filename || filename.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED defaults to false, which means a save happens unconditionally.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.Telnovio.inc.galau.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                filename = currentFileName;
            startLoading(filename);

        } else if (action.equals("com.Telnovio.inc.galau.AudioCache.action.SET_ITEM")) {

            // Nothing is done for this action.
        } else if (action.equals("com.Telnovio.inc.galau.AudioCache.action.DOWNLOAD")) {

            String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.OVERWRITE", false);
            boolean autoplay  = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.AUTOPLAY", false);

            PendingIntent pi = intent.getParcelableExtra("com.Telnovio.inc.galau.extra.AUTOPLAY_INTENT");
            download(fromPath, overwrite, autoplay, pi);

        } else if (action.equals("com.Telnovio.inc.galau.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
            deleteCache(fromPath);
        }

        // The service is not recreated after being killed until it is started again.
        return START_NOT_STICKY;

    }   // onStartCommand

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }   // onTaskRemoved

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding.
        return true;
    }   // onUnbind

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.KEY");
                if (null == fromPath || fromPath.length() < 1) return;

                String toPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.PATH");

                boolean autoPlay  = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.AUTOPLAY", false);

                // Autoplay is fired before the pending check, so it runs whether or not this
                // service tracked the download.
                if (autoPlay) {
                    PendingIntent pi = intent.getParcelableExtra("com.Telnovio.inc.galau.extra.AUTOPLAY_INTENT");
                    if (null != pi) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ce) { }
                    }   // If we have an intent
                }   // If we want to auto-play

                // A completion that was never tracked here is still broadcast, but it leaves the
                // counter and the foreground state alone.
                if (!isPending(fromPath)) {
                    broadcastDownloaded(fromPath, toPath);

                    return;
                }

                // Here the from path is indeed pending
                if (null != pendingDownloads) {
                    pendingDownloads.remove(fromPath);
                    // An emptied set is dropped back to null, matching what isPending and
                    // addPendingDownload expect.
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                broadcastDownloaded(fromPath, toPath);

                --activeDownloads;
                // Clamping at 0 keeps a repeated completion from driving the count negative. At
                // zero, the cache is saved if it changed, and stopForeground(true) also removes
                // the notification.
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();

                    stopForeground(true);
                }

            } else if ("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String path = intent.getStringExtra("com.Telnovio.inc.galau.extra.KEY");
                if (null == path || path.length() < 1) return;
                if (!isPending(path)) return;

                if (null != pendingDownloads) {
                    pendingDownloads.remove(path);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();

                    stopForeground(true);
                }

            } else if ("com.Telnovio.inc.galau.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String path   = intent.getStringExtra("com.Telnovio.inc.galau.extra.KEY");
                if (null == path || path.length() < 1) return;
                if (!isPending(path)) return;

                if (null != pendingDownloads) {
                    pendingDownloads.remove(path);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();

                    stopForeground(true);
                }

            }


        }   // onReceive

    }   // class AudioCacheUpdaterReceiver

    // Our receiver for listening to the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.Telnovio.inc.galau.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache file name that was current when they were
            // started. A broadcast with no such name never counts as current.
            boolean isCurrent = (null != audioCacheFilename) && audioCacheFilename.equals(currentFileName);

            if ("com.Telnovio.inc.galau.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
                if (null == fromPath || fromPath.length() < 1) return;
                // Downloads for other cache files are ignored unless the current map already holds
                // the item.
                if (!isCurrent && !cache.hasItem(fromPath)) return;

                String toPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.TO_PATH");
                cache.setItemStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                // A download seen first through this broadcast is added to the pending set here.
                // It is a set, so an entry already added by download() is not duplicated.
                addPendingDownload(fromPath);

                // Send our own broadcast about the file downloading
                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.DOWNLOADING");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadIntent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
                downloadIntent.putExtra("com.Telnovio.inc.galau.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadIntent);

            }   // If the file has started downloading

            if ("com.Telnovio.inc.galau.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
                if (null == fromPath || fromPath.length() < 1) return;

                if (isCurrent || cache.hasItem(fromPath)) {

                    String toPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.TO_PATH");
                    // The saved flag is set before the status, because the status change fires the
                    // listener, and its broadcast should see the item as saved.
                    cache.setItemSaved(fromPath, true);
                    cache.setItemStatus(fromPath, CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay  = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.Telnovio.inc.galau.extra.AUTOPLAY_INTENT");
                        if (null != pi) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {}
                        }
                    }

                    // Only downloads that we counted are taken off the counter.
                    boolean counted = isCurrent || isPending(fromPath);

                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromPath, toPath);

                    if (counted) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is handed to the cache updater,
                // which updates that file's cache.
                if (isCurrent) {
                    // A current-file download is finished here. Any other download reaches the
                    // updater below, even if the current map also held the item.
                    return;
                }

                String toPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.TO_PATH");
                // The updater is only started when the cache file, source and destination are all
                // known.
                if (null == audioCacheFilename || audioCacheFilename.isEmpty() ||
                    null == fromPath || fromPath.isEmpty() ||
                    null == toPath || toPath.isEmpty()) return;

                Intent cacheUpdaterIntent = new Intent(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                cacheUpdaterIntent.setAction("com.Telnovio.inc.galau.AudioCacheUpdater.action.SET_DOWNLOADED");
                if (null != intent)
                    cacheUpdaterIntent.putExtras(intent.getExtras());
                cacheUpdaterIntent.putExtra("com.Telnovio.inc.galau.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                cacheUpdaterIntent.putExtra("com.Telnovio.inc.galau.extra.KEY", fromPath);
                cacheUpdaterIntent.putExtra("com.Telnovio.inc.galau.extra.PATH", toPath);

                // Foreground start is used because on Android O and later a background app may not
                // start a plain service. The started service has to call startForeground itself.
                ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);

            }   // If a download has finished

            if ("com.Telnovio.inc.galau.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
                if (null == fromPath || fromPath.length() < 1) return;
                if (!isCurrent && !cache.hasItem(fromPath)) return;

                // Update the download notification with the progress.
                long progressInBytes  = intent.getLongExtra("com.Telnovio.inc.galau.extra.PROGRESS_BYTES", 0);
                long totalFileInBytes = intent.getLongExtra("com.Telnovio.inc.galau.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.TO_PATH");
                String displayPath = "";
                if (null != toPath) {
                    displayPath = toPath;
                    // Only the last path segment is shown, trying '/' first and then '\\'. For
                    // example, "/data/cache/a1.mp3" is shown as "a1.mp3".
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) i = toPath.lastIndexOf('\\');
                    if (i >= 0) displayPath = toPath.substring(i + 1);
                }

                // The byte counts are cast to int for the progress bar, so they are shown
                // correctly only up to Integer.MAX_VALUE bytes.
                Notification notification = getNotificationBuilder()
                        .setContentText(displayPath)
                        .setProgress((int) totalFileInBytes, (int) progressInBytes, false)
                        .build();

                // The same id as startForeground is used, so this updates the foreground
                // notification in place rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }   // If this is a progress report

            if ("com.Telnovio.inc.galau.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
                if (null == fromPath || fromPath.length() < 1) return;
                if (!isCurrent && !cache.hasItem(fromPath)) return;

                // The item is marked cancelled even when the download was not counted here.
                cache.setItemStatus(fromPath, CacheItem.CacheState.CANCELLED);

                boolean counted = isCurrent || isPending(fromPath);

                if (counted) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }   // If a download has been cancelled

            if ("com.Telnovio.inc.galau.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromPath = intent.getStringExtra("com.Telnovio.inc.galau.extra.FROM_URI");
                if (null == fromPath || fromPath.length() < 1) return;
                if (!isCurrent && !cache.hasItem(fromPath)) return;

                cache.setItemStatus(fromPath, CacheItem.CacheState.ERROR);

                boolean counted = isCurrent || isPending(fromPath);

                // If the downloader sent an error message, it is passed on;
                // otherwise a general error is broadcast.
                String errorMessage = intent.getStringExtra("com.Telnovio.inc.galau.extra.ERROR_MESSAGE");
                if (null != errorMessage && errorMessage.length() > 0) {
                    broadcastErrorFor(fromPath, errorMessage);
                } else {
                    broadcastError();
                }

                if (counted) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }

            }   // If a download has caused an error

        }   // onReceive

    }   // class FileDownloaderReceiver

    // Our receiver for listening to the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
                // Broadcasts for any name other than the save in progress are ignored.
                if (null == filename || !filename.equals(savingFileName)) return;

                // The last save time is taken from when the save started, not when it finished. A
                // change made while the saver was running stays newer than the save. For example,
                // a save starts at 1000, a change lands at 1500 and SAVED arrives at 2000:
                // lastSaveTime becomes 1000, which is below 1500, so the cache still counts as
                // changed.
                lastSaveTime = saveStartTime;

                broadcastCacheSaved(filename);
                savingFileName = "";

                // Start any load that was waiting for the save.
                if (null != pendingFileName && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
                return;

            }   // If we saved the cache file

            if ("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
                if (null == filename || !filename.equals(savingFileName)) return;

                // A cancelled or failed save leaves lastSaveTime unchanged, so the cache still
                // counts as changed and will be saved again.
                broadcastCancelled(filename);
                savingFileName = "";

                if (null != pendingFileName && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
                return;

            }   // If we cancelled the save file operation

            if ("com.Telnovio.inc.galau.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
                if (null == filename || !filename.equals(savingFileName)) return;

                broadcastError();
                savingFileName = "";

                if (null != pendingFileName && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
                return;

            }   // If the save file operation failed

        }   // onReceive

    }   // class AudioCacheSaverReceiver

    // Asks the loader to load the given cache file so that it can be merged
    // into the current cache and then deleted.  Files that were marked as
    // not found are skipped.
    public final void requestLoad(String filename)
    {
        // The filename must not be null, because length() is called on it directly.
        if (filename.length() <= 0) return;

        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sp) markedNotFound = sp.getBoolean("notfound_" + filename, false);
        }
        // Files already marked as not found are skipped. The mark is set when a merge load finds
        // no file, or after a merged file has been deleted.
        if (markedNotFound) return;

        // The current file is never merged into itself.
        if (filename.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILENAME", filename);
        // This load does not go through startLoading, so it is not held back by the
        // loadingFileName guard.
        intent.putExtra("com.Telnovio.inc.galau.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }   // requestLoad

    // Our receiver for listening to the AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
                if (null == filename || 0 >= filename.length()) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    boolean deleted = false;

                    // The loaded cache is merged with the current one and its file is deleted.
                    if (null != filename && filename.length() > 0 && !filename.equals(currentFileName)) {

                        // Merging happens only when a map is registered under the loaded name.
                        // Otherwise nothing is broadcast.
                        AudioCacheMap loadedCache = getCache(filename);
                        if (null != loadedCache) {

                            if (null != loadedCache) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                // The current entries are merged into the loaded map. That map
                                // then becomes the current cache and is registered under the
                                // current file name.
                                if (loadedCache != cache && null != cache) {
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFileName, cache);
                            }

                            // The merged file lives in the app's private files directory and is
                            // deleted in the background. Only a failed delete is reported, as a
                            // general error.
                            File f = getFileStreamPath(filename);

                            final String path = f.getAbsolutePath();
                            if (f.exists()) {

                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (!success) {
                                            broadcastError();
                                        }
                                    }   // onComplete
                                });

                                deleteTask.execute(path);
                            }

                            // Remember that this cache file is gone.
                            markNotFound(AudioCacheService.this, filename);

                            if (null != filename && filename.length() > 0 && null != cacheMaps) {
                                cacheMaps.remove(filename);
                            }

                            deleted = true;
                        }
                    }

                    // If we merged and deleted the cache, then we broadcast that it was loaded.
                    if (deleted) {
                        // The merged result is marked as changed so that it is saved under the
                        // current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }

                    return;
                }   // If this is a merge-and-delete load

                // A normal load is applied only if its file is still the current one.
                if (!filename.equals(currentFileName)) return;

                // Passing true merges the current map into the registered one, if they differ,
                // before it becomes current.
                switchToFile(filename, true);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }

                // A freshly loaded cache is marked as changed so that the next conditional save
                // writes it.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFileName = "";

                return;
            }

            if ("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");
                if (null == filename || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
                return;
            }

            if ("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Telnovio.inc.galau.extra.MERGE_AND_DELETE", false);

                // There was no file to merge, so remember that it is not found.
                if (mergeAndDelete) {
                    // For a merge load, a missing file is just remembered, so requestLoad skips it
                    // from now on. No error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // The file we were asked to load could not be found.
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                    return;
                }

            }   // If the cache loader could not find the requested file

            if ("com.Telnovio.inc.galau.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Telnovio.inc.galau.extra.FILENAME");

                // Errors from merge loads are dropped without any broadcast.
                if (intent.getBooleanExtra("com.Telnovio.inc.galau.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (null == filename || !filename.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
                return;
            }   // If the load operation failed

        }   // onReceive

    }   // class AudioCacheLoaderReceiver

    /**
     * This is a plain download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean enqueueDownload(String fromPath)
    {
        return download(fromPath, false, false, null);
    }   // enqueueDownload

    public final void cancelDownload(String fromPath)
    {
        if (null == cache || null == fromPath || fromPath.length() < 1) return;

        // We only want to cancel a download if the cache claims that it is actually downloading
        // or in the queue to do so.
        CacheItem.CacheState currentState = cache.getItemStatus(fromPath);
        // Only queued or downloading items are cancelled. The outcome arrives later as a
        // downloader CANCELLED broadcast.
        if (currentState != CacheItem.CacheState.QUEUED && currentState != CacheItem.CacheState.DOWNLOADING) return;

        Intent intent = new Intent("com.Telnovio.inc.galau.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.Telnovio.inc.galau.extra.FROM_URI", fromPath);
        intent.putExtra("com.Telnovio.inc.galau.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.Telnovio.inc.galau.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }   // cancelDownload

    public final boolean deleteCache(final String fromPath)
    {
        // The method returns false when there is no cache, the path is empty, storage is not
        // writable or the item is not downloaded. It returns true when there is nothing to delete,
        // or once a background delete has been started, whose result is broadcast.
        if (null == cache || null == fromPath || fromPath.length() < 1) return false;

        if (!StorageUtils.isStorageWritable()) return false;

        if (!cache.isDownloaded(fromPath)) return false;

        final String path = cache.getItemPath(fromPath);
        // An empty item path returns true without changing the item.
        if (null == path || path.length() < 1) return true;

        File f = new File(path);
        // A file that is already gone just resets the item to unsaved and READY.
        if (!f.exists()) {
            cache.setItemSaved(fromPath, false);
            cache.setItemStatus(fromPath, CacheItem.CacheState.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {

                if (success) {
                    cache.setItemSaved(fromPath, false);
                    cache.setItemStatus(fromPath, CacheItem.CacheState.READY);

                    broadcastDeleted(fromPath, path);

                    return;

                } else {
                    broadcastErrorFor(fromPath, getString(R.string.unable_to_delete_file, path));
                }

            }   // onComplete
        });

        deleteTask.execute(path);

        return true;

    }   // deleteCache

    // This is a wrapper that passes through to the current cache, if any.
    public final CacheItem getCacheItem(String fromPath)
    {
        // With no cache, CacheItem.empty() is returned rather than null.
        return (null == cache) ? CacheItem.empty() : cache.getItem(fromPath);
    }   // getCacheItem

    // This is a wrapper that passes through to the current cache, if any.
    public final boolean hasItem(String fromPath)
    {
        return (null == cache) ? false : cache.hasItem(fromPath);
    }   // hasItem

    // This is a wrapper that passes through to the current cache, if any.
    public final boolean isDownloaded(String fromPath)
    {
        return (null == cache) ? false: cache.isDownloaded(fromPath);
    }   // isDownloaded

    // This is a wrapper that passes through to the current cache, if any.
    public final String getItemPath(String fromPath)
    {
        return (null == cache) ? "" : cache.getItemPath(fromPath);
    }   // getItemPath

    // This is a wrapper that passes through to the current cache, if any.
    public final String getItemUrl(String toPath)
    {
        return (null == cache) ? "" : cache.getItemUrl(toPath);
    }   // getItemUrl

    // Broadcasts an error with a message for a specific source file.
    final void broadcastErrorFor(String fromPath, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.Telnovio.inc.galau.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telnovio.inc.galau.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Telnovio.inc.galau.extra.FILE", fromPath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastErrorFor

}   // class AudioCacheService
