package com.Telnovio.inc.galau;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

// The audio cache of one cache file: its items keyed by source url, kept in
// the order of their use, the least recently used first.  The downloaded
// files may take up to cacheSize megabytes; past that, the least recently
// used ones are deleted.
public class AudioCacheMap
{
    // Told of each try to delete a file to keep the cache within its size.
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }   // interface DeleteListener

    // The map that stands for "no cache".
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int cacheSize;

    // In the order of use; the cache loader fills it, the saver writes it out.
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener)
    {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }   // AudioCacheMap

    // The directory of the downloaded files: the app's cache directory on
    // the external storage.
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Telnovio.inc.galau/cache").getAbsolutePath();
    }   // getCacheDirectory

    // Returns the item of the key, adding it if it is not there yet.
    private CacheItem itemFor(String key)
    {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }   // itemFor

    // Tells the status listener, if any, that an item has changed.
    private void changed(CacheItem item)
    {
        if (null != statusListener) statusListener.onStatusChange(item.key, item.state);
    }   // changed

    // Deletes the least recently used downloaded files while the downloaded
    // files take more than the cache size, and reports each try.
    private void trim()
    {
        long limit = (long) cacheSize * 1024 * 1024;
        long total = 0;
        for (CacheItem item : items.values()) {
            if (item.saved) total += item.size;
        }

        for (CacheItem item : new ArrayList<>(items.values())) {
            if (total <= limit) break;
            if (!item.saved || item.size <= 0) continue;

            boolean deleted = new File(item.path).delete();
            if (deleted) {
                total -= item.size;
                item.saved = false;
                item.state = CacheItem.CacheState.READY;
                changed(item);
            }
            if (null != deleteListener) deleteListener.onDeleteResult(item.key, item.path, deleted);
        }
    }   // trim

    public synchronized void setItemSize(String key, int size)
    {
        CacheItem item = itemFor(key);
        item.size = size;
        changed(item);
        trim();
    }   // setItemSize

    public synchronized void updateItem(String key, int size, CacheItem.CacheState status)
    {
        CacheItem item = itemFor(key);
        item.size = size;
        item.state = status;
        changed(item);
        trim();
    }   // updateItem

    public synchronized void setItemStatus(String key, CacheItem.CacheState status)
    {
        CacheItem item = itemFor(key);
        item.state = status;
        changed(item);
    }   // setItemStatus

    public synchronized CacheItem.CacheState getItemStatus(String key)
    {
        return getItem(key).state;
    }   // getItemStatus

    // Sets whether the file of the item is downloaded.
    public synchronized void setItemSaved(String key, boolean saved)
    {
        CacheItem item = itemFor(key);
        item.saved = saved;
        changed(item);
        trim();
    }   // setItemSaved

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return null != item && item.saved;
    }   // isDownloaded

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }   // hasItem

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (null == item) ? CacheItem.empty() : item;
    }   // getItem

    public synchronized String getItemPath(String key)
    {
        return getItem(key).path;
    }   // getItemPath

    public synchronized void setItemPath(String key, String path)
    {
        CacheItem item = itemFor(key);
        item.path = path;
        changed(item);
    }   // setItemPath

    // Makes the path of the local file for a source url, in the cache
    // directory: the last part of the url, after a hash of the whole url
    // so that files of the same name from different urls do not clash.
    public String makeItemPath(String fromPath)
    {
        String name = fromPath.substring(fromPath.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(fromPath.hashCode()) + "_" + name).getAbsolutePath();
    }   // makeItemPath

    // Returns the source url of the item whose local file is at the path.
    public synchronized String getItemUrl(String toPath)
    {
        for (CacheItem item : items.values()) {
            if (item.path.equals(toPath)) return item.key;
        }
        return "";
    }   // getItemUrl

    // Merges another cache into this one.  The other's items are the more
    // recent: they take the place of this map's items of the same key.
    public synchronized void merge(AudioCacheMap other)
    {
        ArrayList<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others) {
            items.put(item.key, item);
            changed(item);
        }
        trim();
    }   // merge

}   // class AudioCacheMap
