package com.Telnovio.inc.galau;

// The audio cache as its clients see it (AudioCacheService implements it).
public interface AudioCacheApi
{
    // Told of every change made to an item of the cache.
    interface StatusListener
    {
        void onStatusChange(String key, CacheItem.CacheState status);
    }   // interface StatusListener

}   // interface AudioCacheApi
