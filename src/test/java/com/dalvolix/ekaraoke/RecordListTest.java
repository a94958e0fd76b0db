/*
 * Robolectric tests of the Records list. saved writes a three-byte file and a database row for
 * each record. open switches the drawer to Records and waits for a RecordAdapter with the expected
 * number of rows. Every MediaPlayer created meanwhile is a shadow that reports a 60-second
 * duration and is collected in players in creation order. The tests click rows and their controls
 * and check the player states and whether each row's player layout is visible.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.MainActivity;
import com.dalvolix.ekaraoke.adapter.RecordAdapter;
import com.dalvolix.ekaraoke.model.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All players created during the test, in creation order, filled by the create listener that
     * open installs.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set inside open's wait and then used by row and name.
     */
    private RecyclerView list;

    /**
     * Saves a record whose file is named "rec_" plus the id and whose date is the id in
     * milliseconds. A larger id is therefore newer: 2000 is shown above 1000.
     */
    private Record saved(long recId, String name) throws Exception {
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "rec_" + recId);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Record rec = new Record();
        rec.setRecId(recId);
        rec.setName(name);
        rec.setLyrics(name + " lyrics");
        rec.setPath(file.getPath());
        rec.setRecDate(new Date(recId));
        // The test fails at once if the database refuses the row.
        assertTrue(new Database(app).insertRecord(rec));
        return rec;
    }

    // The view id of row pos (0 for the row itself), after binding the rows
    private View row(int pos, int id) {
        // Measures and lays out at a fixed 1080x5000 px so the RecyclerView binds holders for all
        // rows. Before layout, findViewHolderForAdapterPosition finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        View item = list.findViewHolderForAdapterPosition(pos).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    private String name(int pos) {
        return ((TextView) row(pos, R.id.lbl_name)).getText().toString();
    }

    private ShadowMediaPlayer.State state() {
        // Reads the newest player, because each playback creates its own.
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    // The Records list of the saved records, played by shadow players
    private MainActivity open(final int records) throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_record, 0);
        // Advances the main looper 300 ms so posts delayed by the navigation can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> {
            // Re-read on each try because the view under recycler_view can change while the
            // Records fragment replaces the previous list.
            list = main.findViewById(R.id.recycler_view);
            return list.getAdapter() instanceof RecordAdapter && list.getAdapter().getItemCount() == records;
        });
        return main;
    }

    private void delete(int pos) {
        // Taps delete on the row, confirms with the dialog's positive button, and runs the
        // resulting main-looper work.
        row(pos, R.id.btn_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPlaysAndDeletesRecords() throws Exception {
        Record older = saved(1000, "Blue Kettle");
        saved(2000, "Paper Boats");
        MainActivity main = open(2);
        assertEquals("Records", main.getSupportActionBar().getTitle());
        assertEquals("Paper Boats", name(0));
        assertEquals("Blue Kettle", name(1));
        // The player layout stays hidden until a row is played.
        assertEquals(View.GONE, row(0, R.id.lay_player).getVisibility());

        row(0, 0).performClick();
        waitFor(() -> !players.isEmpty() && state() == ShadowMediaPlayer.State.STARTED);
        assertEquals(View.VISIBLE, row(0, R.id.lay_player).getVisibility());

        row(0, R.id.btn_play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        row(0, R.id.btn_play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state());

        row(0, R.id.btn_stop).performClick();
        // Stop leaves the player in END, yet the controls stay visible until close is tapped.
        assertEquals(ShadowMediaPlayer.State.END, state());
        assertEquals(View.VISIBLE, row(0, R.id.lay_player).getVisibility());
        row(0, R.id.btn_close).performClick();
        assertEquals(View.GONE, row(0, R.id.lay_player).getVisibility());

        // Deleting the older record, at row 1, must remove its file, its database row and its list
        // row, leaving Paper Boats as the only row.
        delete(1);
        assertFalse(new File(older.getPath()).exists());
        assertEquals(1, new Database(app).getRecordList().size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Paper Boats", name(0));
    }

    @Test
    public void tappingAnotherRecordClosesThePausedOne() throws Exception {
        saved(1000, "Blue Kettle");
        saved(2000, "Paper Boats");
        open(2);
        row(0, 0).performClick();
        waitFor(() -> !players.isEmpty() && state() == ShadowMediaPlayer.State.STARTED);
        row(0, R.id.btn_play_pause).performClick();
        MediaPlayer paused = players.get(0);

        row(1, 0).performClick();
        waitFor(() -> players.size() == 2 && state() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertEquals(View.GONE, row(0, R.id.lay_player).getVisibility());
        assertEquals(View.VISIBLE, row(1, R.id.lay_player).getVisibility());
    }

    @Test
    public void recordWhoseFileIsGoneReleasesItsPlayerAndDeletes() throws Exception {
        // The record's file is removed before the list opens.
        assertTrue(new File(saved(1000, "Blue Kettle").getPath()).delete());
        open(1);
        row(0, 0).performClick();
        // With the file gone, the tapped record's player must end up released.
        assertEquals(ShadowMediaPlayer.State.END, state());
        // The record can still be deleted, from both the list and the database.
        delete(0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new Database(app).getRecordList().isEmpty());
    }
}
