package com.Telnovio.inc.galau;

// One track of the audio cache: its source url (the key), the local file
// it is downloaded to, its size in bytes, whether the file is downloaded
// (saved), and what is happening to it.
public class CacheItem
{
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String path = "";
    int size;
    boolean saved;
    CacheState state = CacheState.READY;

    CacheItem(String key)
    {
        this.key = key;
    }   // CacheItem

    // The item of a url that is in no cache.
    public static CacheItem empty()
    {
        return new CacheItem("");
    }   // empty

}   // class CacheItem
