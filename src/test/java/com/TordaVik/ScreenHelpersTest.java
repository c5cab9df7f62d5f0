/*
 * Checks two screen helpers: TimeFormatter, which turns milliseconds into m:ss or h:mm:ss text,
 * and AudioListAdapter, which binds a Playlist to RecyclerView rows. The adapter test lays the
 * rows out in a fixed 480 by 800 box so the RecyclerView creates its children. It then checks row
 * titles, the activated current row, the click and context-menu callbacks, and a playlist swap.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void timesAreMinutesAndSecondsWithHoursFromAnHourAndUnknownIsZero() {
        // Zero and negative values both give 0:00; 65999 ms is 65.999 s, truncated to 1:05. Hours
        // appear only from 3600000 ms: 3599999 is still 59:59, while 3607000 is 1 h 0 min 7 s.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }

    /**
     * Builds a bare playlist whose items carry only a title, which is enough for the row layout.
     */
    private static Playlist playlist(String... titles) {
        Playlist playlist = new Playlist();
        for (String title : titles) {
            AudioItem item = new AudioItem();
            item.title = title;
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * A RecyclerView has no children until it is measured and laid out, so every lookup forces a
     * pass at a fixed size before reading the child at the index.
     */
    private static View row(RecyclerView recycler, int index) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(index);
    }

    private static String title(RecyclerView recycler, int index) {
        return ((TextView) row(recycler, index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void rowsShowThePlaylistMarkTheCurrentItemAndReportTheirIndex() {
        Playlist playlist = playlist("Live stream", "Station playlist", "Tone");
        playlist.setCurrentIndex(1);
        // One-element arrays let the lambdas record values, since captured locals must be
        // effectively final.
        int[] clicked = {-1};
        Object[] menuFor = new Object[2];
        // The first lambda receives the index of a clicked row; the second receives the context
        // menu and the index of the row it was built for.
        AudioListAdapter adapter = new AudioListAdapter(context, index -> clicked[0] = index,
                (menu, index) -> { menuFor[0] = menu; menuFor[1] = index; }, playlist, R.layout.audio_list_row_radio113745);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);

        assertEquals("Tone", title(recycler, 2));
        // Only the row at the current index, 1, is activated.
        assertTrue(row(recycler, 1).isActivated());
        assertFalse(row(recycler, 0).isActivated());
        assertSame(playlist.getItem(2), adapter.getItem(2));
        // Past the last item, getItem returns null instead of throwing.
        assertNull(adapter.getItem(3));

        row(recycler, 2).performClick();
        assertEquals(2, clicked[0]);
        ContextMenu menu = new ContextMenuBuilder(context);
        row(recycler, 0).createContextMenu(menu);
        assertSame(menu, menuFor[0]);
        assertEquals(0, menuFor[1]);

        // setPlaylist must replace the data the RecyclerView shows, so both the count and the
        // first title follow the new list.
        adapter.setPlaylist(playlist("Other station"));
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("Other station", title(recycler, 0));
    }
}
