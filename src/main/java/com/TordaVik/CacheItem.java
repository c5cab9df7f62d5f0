package com.TordaVik;

/** One entry of AudioCacheService's index: the state of a uri's download and its file. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache folder (see AudioCacheService.getFilePath). */
    public String fileName;
    /** Set on a finished download that is kept. */
    public boolean pinned;
}
