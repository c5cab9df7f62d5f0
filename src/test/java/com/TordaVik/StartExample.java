/*
 * Launches one screen through Host, prints its toolbar title and each row title, then clicks the
 * first row. It waits until the audio service reports playing and prints the track title and
 * playback state. The screen name comes from the screen system property, with Radio113745 as the
 * default.
 */
package com.TordaVik;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen as its host does, against the Shoutcast stand-in that is already running (README):
 * mvn -B test -Dtest=StartExample -Dscreen=Radio113745
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host host = new Host("http://localhost:8765/stream");
        Activity screen = host.launch(System.getProperty("screen", "Radio113745"));
        System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < host.recycler().getAdapter().getItemCount(); i++) {
            TextView row = (TextView) host.recycler().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            System.out.println("  " + i + ". " + row.getText());
        }
        // The click starts playback asynchronously, so await polls until the service reports
        // playing.
        host.recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.await(() -> host.audio.isPlaying());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + " (" + host.audio.getState() + ")");
        host.close();
    }
}
