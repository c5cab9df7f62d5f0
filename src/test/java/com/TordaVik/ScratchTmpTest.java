package com.TordaVik;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.net.Uri;
import android.content.*;
import android.database.Cursor;
import android.provider.MediaStore;
@RunWith(RobolectricTestRunner.class)
public class ScratchTmpTest {
    @Test public void t() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ContentResolver r = c.getContentResolver();
        Uri u = MediaStore.Audio.Media.getContentUriForPath("/x/y.wav");
        for (int k = 0; k < 2; k++) {
        try {
        Cursor cur = r.query(u, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?", new String[]{"/x/y.wav"}, null);
        System.out.println("DBG cursor " + cur + " " + (cur != null ? cur.getCount() : -1));
        if (cur != null && cur.moveToFirst()) { Uri e = ContentUris.withAppendedId(u, cur.getLong(0)); ContentValues v = new ContentValues(); v.put(MediaStore.Audio.AudioColumns.IS_ALARM, true); System.out.println("DBG upd " + e + " " + r.update(e, v, null, null)); }
        else { ContentValues v = new ContentValues(); v.put(MediaStore.MediaColumns.DATA, "/x/y.wav"); System.out.println("DBG ins " + r.insert(u, v)); }
        } catch (Throwable t) { t.printStackTrace(System.out); }
        }
    }
}
