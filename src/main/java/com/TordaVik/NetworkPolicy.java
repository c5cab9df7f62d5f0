package com.TordaVik;

/**
 * The two gates of the audio cache: whether finished downloads may be played and kept
 * (AudioService plays a cached file only when the cache is enabled), and whether new downloads may
 * start (AudioCacheService refuses them otherwise, and the screens re-queue waiting ones).
 * Both are on by default.
 */
final class NetworkPolicy {
    static volatile boolean cacheEnabled = true;
    static volatile boolean downloadAllowed = true;

    private NetworkPolicy() { }

    static boolean isCacheEnabled() { return cacheEnabled; }
    static boolean isDownloadAllowed() { return downloadAllowed; }
}
