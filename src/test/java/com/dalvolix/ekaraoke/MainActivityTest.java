/*
 * Robolectric tests of the main screen. They check that each drawer item switches both the toolbar
 * title and the fragment in fragment_container, that the menu starts Settings and Search, that
 * starring a song after the activity restarts adds one favorite, and that the floating button
 * refuses an empty playlist but starts singing once a song has been added. The list helpers come
 * from SongListTest and TestSupport.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.SongListTest.count;
import static com.dalvolix.ekaraoke.SongListTest.nav;
import static com.dalvolix.ekaraoke.SongListTest.open;
import static com.dalvolix.ekaraoke.SongListTest.row;
import static com.dalvolix.ekaraoke.SongListTest.settle;
import static com.dalvolix.ekaraoke.SongListTest.sheet;
import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.MainActivity;
import com.dalvolix.ekaraoke.activity.SearchActivity;
import com.dalvolix.ekaraoke.activity.SettingsActivity;
import com.dalvolix.ekaraoke.activity.SingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the class name of the next started activity. Robolectric takes that intent off its
     * queue, so consecutive calls check consecutive starts.
     */
    private static String next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerSwitchesListAndTitle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // items, titles and lists are parallel arrays. For example, index 4 (nav_off) expects the
        // offline_song title and a DownFragment.
        int[] items = {R.id.nav_hot, R.id.nav_recent, R.id.nav_all, R.id.nav_fav, R.id.nav_off,
                R.id.nav_record, R.id.nav_new};
        int[] titles = {R.string.hot, R.string.recent, R.string.all, R.string.favorite_song,
                R.string.offline_song, R.string.record_list, R.string._new};
        String[] lists = {"Hot", "Recent", "All", "Fav", "Down", "Record", "New"};
        for (int i = 0; i < items.length; i++) {
            nav(main, items[i]);
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle());
            // The expected class name is the list name plus "Fragment", for example "Hot" gives
            // "HotFragment".
            assertEquals(lists[i] + "Fragment", main.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        }
    }

    @Test
    public void menuOpensSettingsAndSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), next(main));
    }

    @Test
    public void afterReturningStarringAddsOneFavorite() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        nav(main, R.id.nav_fav);
        settle();
        nav(main, R.id.nav_new);
        waitFor(() -> count(main) > 0);
        controller.pause().stop().restart().start().resume(); // back from Search
        row(main, 0).findViewById(R.id.chk_fav).performClick();
        nav(main, R.id.nav_fav);
        assertEquals(1, count(main));
    }

    @Test
    public void fabSingsThePlaylistOnceItHasSongs() throws Exception {
        // The playlist is static app state, so it is cleared here to make the empty-playlist check
        // hold regardless of earlier tests.
        App.getPlayList().clear();
        MainActivity main = open();
        main.findViewById(R.id.fab).performClick();
        // Runs pending main-looper work so the snackbar is showing before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.msg_playlist_empty),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

        sheet(main, 0, R.id.btn_add_playlist);
        assertEquals(main.getString(R.string.msg_add_playlist_suc), ShadowToast.getTextOfLatestToast());
        // Adding the same song again must show the error toast and leave the playlist at one
        // entry.
        sheet(main, 0, R.id.btn_add_playlist);
        assertEquals(main.getString(R.string.msg_add_playlist_err), ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.getPlayList().size());

        main.findViewById(R.id.fab).performClick();
        // With one song in the playlist, the same button now starts SingActivity.
        assertEquals(SingActivity.class.getName(), next(main));
    }
}
