package com.TordaVik;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchTmpTest {
    @Test public void t() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        try { android.content.res.AssetFileDescriptor d = RuntimeEnvironment.getApplication().getAssets().openFd("Radio113745/radio_playlist_2/tone.wav");
          System.out.println("FD " + d.getFileDescriptor() + " " + d.getStartOffset() + " " + d.getLength());
          android.media.MediaPlayer p = new android.media.MediaPlayer();
          p.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
          System.out.println("ok"); d.close(); System.out.println("closed");
        } catch (Throwable e) { e.printStackTrace(System.out); }
    }
}
