/*
 * Supplies playback preferences; getPlayerType ignores its context and always returns
 * PlayerType.STREAM.
 */
package com.TordaVik;

import android.content.Context;

/** The app's playback preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
