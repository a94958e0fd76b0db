/*
 * Exercises MainActivity's song lists against the server at Const.API_URL: paging, load errors
 * with retry, the Recent sing log, favorites, downloads and deletion. Static helpers open the main
 * screen, star rows, switch drawer items, bind rows by forcing a layout, tap bottom-sheet buttons
 * and hold back an AsyncTask so a test can act before it runs; SingActivityTest reuses several.
 * Since loads run off the main thread, tests wait on the adapter count or a dialog's state before
 * checking. After each test the network is restored, as some tests make it fail.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    private MainActivity main;

    @After
    public void networkBack() {
        TestSupport.failNetwork(false);
    }

    /** The main screen with its first list (New) loaded. */
    static MainActivity open() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The New list loads by itself, so a nonzero count marks it done.
        waitFor(() -> count(main) > 0);
        return main;
    }

    /** The Favorites list, read from the database, of the New list's rows starred here. */
    static MainActivity favorites(int... rows) throws Exception {
        final MainActivity main = open();
        // Positions must be distinct: a second click clears the star, and the count below would
        // not match.
        for (int pos : rows)
            row(main, pos).findViewById(R.id.chk_fav).performClick();
        nav(main, R.id.nav_fav);
        waitFor(() -> count(main) == rows.length);
        return main;
    }

    /** Sings a song on the server, which adds it to the sing log. */
    static void sing(long id) throws Exception {
        // Each call adds one entry to the server's sing log, which Recent shows newest first; the
        // request carries basic authentication and must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(Const.API_URL + "/sing?songId=" + id).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "app@mail.example:YOUR_PASSWORD".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Picks a drawer item, and lets its delayed switch run. */
    static void nav(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // 300 ms of looper time covers the drawer's delayed switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static int count(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /** Lays out the shown list so that all its rows are bound, and returns one row. */
    static View row(MainActivity main, int pos) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // An exact 1080 by 5000 pixel size is tall enough to bind every row these tests use; an
        // unbound row has no view holder, and the lookup below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String name(MainActivity main, int pos) {
        return ((TextView) row(main, pos).findViewById(R.id.lbl_name)).getText().toString();
    }

    /** Taps a row and then a button of its bottom sheet. */
    static void sheet(MainActivity main, int pos, int button) {
        row(main, pos).performClick();
        // The row tap opens a bottom sheet, which is then the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private boolean star(int pos) {
        return ((CheckBox) row(main, pos).findViewById(R.id.chk_fav)).isChecked();
    }

    private int bar(int pos) {
        return row(main, pos).findViewById(R.id.pro_download).getVisibility();
    }

    /** Runs the action, holding back the AsyncTask it starts, and returns that task to run later. */
    private static Runnable held(Runnable action) {
        List<Runnable> held = new ArrayList<>();
        // Tasks are queued into the list instead of running; the executor is reset right after so
        // later tasks run normally. The action must start at least one task, or get(0) throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        action.run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        return held.get(0);
    }

    /** Waits until the shown list's loading dialog is gone. */
    static void settle() throws Exception {
        // Requires that some dialog has been shown; the latest one is the list's loading dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "h160dp") // a short screen: the first page's last row is not yet shown
    public void allListPagesUntilLast() throws Exception {
        main = open();
        nav(main, R.id.nav_all);
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> count(main) > 0);
        // The first page has three rows; the next page brings the total to five.
        assertEquals(3, count(main));
        // scrolling to the last row loads the next page
        list.scrollToPosition(2);
        waitFor(() -> count(main) == 5);
        list.scrollToPosition(4);
        // Idling lets the scroll bind row 4 before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starlit Café", ((TextView) list.findViewHolderForAdapterPosition(4)
                .itemView.findViewById(R.id.lbl_name)).getText().toString());
        // the server said last: showing the last row again starts no load
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoads() throws Exception {
        main = open();
        // With the network failing, switching to All shows both the error dialog and the retry
        // button.
        TestSupport.failNetwork(true);
        nav(main, R.id.nav_all);
        final View retry = main.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.msg_get_list_fail),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        TestSupport.failNetwork(false);
        retry.performClick();
        waitFor(() -> count(main) > 0);
        assertEquals("Bicycle Bells", name(main, 0));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void recentShowsSingLogNewestFirst() throws Exception {
        // Sung 3 then 2, so Slow River Walk is newest and Paper Boats next; only those top two
        // rows are checked.
        sing(3);
        sing(2);
        main = open();
        nav(main, R.id.nav_recent);
        waitFor(() -> count(main) >= 2);
        assertEquals("Slow River Walk", name(main, 0));
        assertEquals("Paper Boats", name(main, 1));
    }

    @Test
    public void failedRecentRefreshLeavesNoStaleRows() throws Exception {
        sing(1);
        main = open();
        nav(main, R.id.nav_recent);
        waitFor(() -> count(main) > 0);
        nav(main, R.id.nav_new);
        // the refresh is held until the old rows are shown
        Runnable refresh = held(() -> nav(main, R.id.nav_recent));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The previous rows are still displayed while the refresh waits.
        assertTrue(list.getChildCount() > 0);
        TestSupport.failNetwork(true);
        // The held task runs on a plain thread, as a background executor would, and fails against
        // the failing network.
        new Thread(refresh).start();
        final View retry = main.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Lets the list lay out after the failure, so the child count reflects the emptied
        // adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getChildCount());

        TestSupport.failNetwork(false);
        retry.performClick();
        waitFor(() -> count(main) > 0);
        // After retry the list holds the sing log again, topped by song 1 sung above.
        assertEquals("Blue Kettle", name(main, 0));
    }

    @Test
    public void recentShowsTheDatabaseFlags() throws Exception {
        sing(3);
        main = open();
        // Starred in the New list; Recent's rows come from the server while the star must come
        // from the local database.
        row(main, 1).findViewById(R.id.chk_fav).performClick(); // Paper Boats
        nav(main, R.id.nav_recent);
        waitFor(() -> count(main) > 0);
        assertEquals("Paper Boats", name(main, 0));
        assertTrue(star(0));
    }

    @Test
    public void twoFavoritesBothJoinThePlaylist() throws Exception {
        App.getPlayList().clear();
        main = favorites(0, 1);
        sheet(main, 0, R.id.btn_add_playlist);
        // Adding the second favorite must not replace the first.
        sheet(main, 1, R.id.btn_add_playlist);
        assertEquals(2, App.getPlayList().size());
    }

    @Test
    public void downloadFromFavorites() throws Exception {
        main = favorites(1); // Paper Boats, 50103
        sheet(main, 0, R.id.btn_download);
        // The bar hides once the download finishes; the file must then equal the server's bytes.
        waitFor(() -> bar(0) == View.GONE);
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "50103");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/songs/50103.mid")),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadStaysWithItsRowWhenAnotherIsTapped() throws Exception {
        main = open();
        // Paper Boats' download is held, another row is tapped, and only then does the download
        // run.
        Runnable download = held(() -> sheet(main, 1, R.id.btn_download)); // Paper Boats
        row(main, 2).performClick();
        new Thread(download).start();
        waitFor(() -> !new Database(main).getDownList().isEmpty());
        assertEquals("Paper Boats", new Database(main).getDownList().get(0).getName());
        // The download was stored for Paper Boats, and the bar hidden is that of its own row, not
        // the tapped one.
        assertEquals(View.GONE, bar(1));
    }

    @Test
    public void favoriteFollowsInEveryList() throws Exception {
        main = open();
        nav(main, R.id.nav_fav);
        // Favorites is visited and left to finish loading before any star changes, like Offline in
        // downloadThenDeleteFromOffline.
        settle();
        nav(main, R.id.nav_all);
        waitFor(() -> count(main) > 0);
        assertEquals("Paper Boats", name(main, 2));
        row(main, 2).findViewById(R.id.chk_fav).performClick();
        // Idling delivers the change to the database and to the other lists before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paper Boats", new Database(main).getFavList().get(0).getName());
        nav(main, R.id.nav_new);
        assertTrue(star(1)); // Paper Boats
        nav(main, R.id.nav_fav);
        assertEquals("Paper Boats", name(main, 0));

        // The sheet's favorite button on a starred song removes it: Favorites empties and New
        // shows the row unstarred.
        sheet(main, 0, R.id.btn_favorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(main));
        assertTrue(new Database(main).getFavList().isEmpty());
        nav(main, R.id.nav_new);
        assertFalse(star(1));
    }

    @Test
    public void downloadThenDeleteFromOffline() throws Exception {
        main = open();
        nav(main, R.id.nav_off);
        settle();
        nav(main, R.id.nav_new);
        sheet(main, 1, R.id.btn_download); // Paper Boats, 50103
        assertEquals(View.VISIBLE, bar(1));
        waitFor(() -> bar(1) == View.GONE);
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "50103");
        assertEquals(Files.size(Paths.get("stubs/server/data/songs/50103.mid")), file.length());

        nav(main, R.id.nav_off);
        assertEquals("Paper Boats", name(main, 0));
        // On the Offline list the download button asks before deleting; the positive button
        // removes the file, the row and the database entry.
        sheet(main, 0, R.id.btn_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, count(main));
        assertTrue(new Database(main).getDownList().isEmpty());
    }

    @Test
    public void failedDownloadHidesProgress() throws Exception {
        main = open();
        TestSupport.failNetwork(true);
        sheet(main, 1, R.id.btn_download);
        // The bar shows while the request runs and hides after it fails, leaving no file.
        assertEquals(View.VISIBLE, bar(1));
        waitFor(() -> bar(1) == View.GONE);
        assertFalse(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "50103").exists());
    }
}
