package com.TordaVik;

/** SKELETON (contract): the two gates that the cache sync reads. */
final class NetworkPolicy {
    private NetworkPolicy() { }

    static boolean isCacheEnabled() { return false; }
    static boolean isDownloadAllowed() { return false; }
}
