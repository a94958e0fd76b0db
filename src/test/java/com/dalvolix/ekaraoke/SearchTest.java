/*
 * Robolectric tests of SearchActivity. They cover a single match opening its detail screen, a
 * favorite's detail showing its lyrics, results arriving over more than one page, a failed request
 * producing an alert, and a blank keyword starting nothing. search types the keyword, taps the
 * button, waits for rows and lays the list out so rows can be clicked.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.DetailActivity;
import com.dalvolix.ekaraoke.activity.MainActivity;
import com.dalvolix.ekaraoke.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchActivity activity;
    private RecyclerView list;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
    }

    private void search(String keyword) throws Exception {
        ((EditText) activity.findViewById(R.id.txt_keyword)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Layout at 1080x5000 px binds the rows, so findViewHolderForAdapterPosition can return
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsOnlyTheMatchingSongsAndOpensTheirDetail() throws Exception {
        // Upper-case "RIVER" must match "Slow River Walk", so matching is expected to ignore case.
        search("RIVER");
        assertEquals(1, list.getAdapter().getItemCount());

        row(0).performClick();
        // Tapping a row opens a dialog. Its detail button starts DetailActivity, and the test then
        // builds that screen from the started intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        assertEquals("Slow River Walk", ((TextView) screen.findViewById(R.id.lbl_song_name)).getText().toString());
        // endsWith is used because each label starts with its localized heading, as in
        // "<song_number> 50102".
        assertTrue(((TextView) screen.findViewById(R.id.lbl_number)).getText().toString().endsWith("50102"));
        assertTrue(((TextView) screen.findViewById(R.id.lbl_file_type)).getText().toString().endsWith("MID"));
        // The heading is followed by a newline and then the full lyrics.
        assertTrue(((TextView) screen.findViewById(R.id.lbl_lyrics)).getText().toString()
                .endsWith("Counting pebbles one by one\nGreen leaves floating on the water"));
    }

    @Test
    public void detailFromFavoritesShowsTheLyrics() throws Exception {
        MainActivity main = SongListTest.favorites(1); // Paper Boats
        SongListTest.sheet(main, 0, R.id.btn_detail);
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The lyrics label must end with the favorite's lyrics after the heading's newline.
        assertTrue(((TextView) screen.findViewById(R.id.lbl_lyrics)).getText().toString()
                .endsWith("\nPaper boats go sailing"));
    }

    @Test
    public void pagesThroughTheResults() throws Exception {
        // "5010" matches more songs than one page holds, so the list only reaches 5 after the
        // second page loads.
        search("5010");
        // binding the last row of the first page loads the next one
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void failedSearchSaysSo() throws Exception {
        // Makes the list request fail. The finally block restores the network even if the wait
        // times out, so later tests are not affected.
        TestSupport.failNetwork(true);
        try {
            ((EditText) activity.findViewById(R.id.txt_keyword)).setText("kettle");
            activity.findViewById(R.id.btn_search).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            TestSupport.failNetwork(false);
        }
        // The alert's message must be the list-failure text.
        assertEquals(activity.getString(R.string.msg_get_list_fail), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyBoxStartsNoSearch() {
        ((EditText) activity.findViewById(R.id.txt_keyword)).setText("  ");
        activity.findViewById(R.id.btn_search).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
