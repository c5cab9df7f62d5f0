package com.TordaVik;

/** SKELETON (contract): one entry of AudioCacheService's index. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean pinned;
}
