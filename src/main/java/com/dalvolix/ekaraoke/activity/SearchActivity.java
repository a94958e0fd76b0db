/*
 * Runs a keyword search one page at a time. search resets the state and starts a GetSongList task
 * for page 0. The task's callbacks show and dismiss a WorkingDialog and append each page that
 * arrives to the adapter. onBottomReached then asks for the next page. The fields keyword,
 * currentPage, isLastPage and getSongList are shared by these callbacks, and each new page repeats
 * the keyword stored by the last search.
 */
package com.dalvolix.ekaraoke.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.adapter.SongAdapter;
import com.dalvolix.ekaraoke.async.GetSongList;
import com.dalvolix.ekaraoke.control.WorkingDialog;
import com.dalvolix.ekaraoke.enm.ListType;
import com.dalvolix.ekaraoke.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds songs through the ALL list filtered by a keyword, paging as AllFragment does.
 */
public class SearchActivity extends AppCompatActivity implements GetSongList.GetSongListEvent,
        SongAdapter.SongAdapterEvent {
    private EditText txtKeyword;
    private SongAdapter adapter;
    /**
     * Holds the most recent task. A new task is built for every page because an AsyncTask can be
     * executed only once. onBottomReached reads its status, so a search must have run first.
     */
    private GetSongList getSongList;
    private WorkingDialog dialog;
    /**
     * Stored at search time so later pages use the same keyword, even if the text box was edited
     * afterwards.
     */
    private String keyword;
    private boolean isLastPage;
    /**
     * Counts the pages received so far, which is also the index of the next page to request.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        txtKeyword = findViewById(R.id.txt_keyword);
        dialog = new WorkingDialog(this);

        adapter = new SongAdapter(new ArrayList<Song>(), this, this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    public void search(View view) {
        String s = txtKeyword.getText().toString().trim();
        // Text that is empty or only spaces, such as "  ", trims to "" and starts nothing, so the
        // current list stays as it is.
        if (s.isEmpty())
            return;

        keyword = s;
        // A new keyword starts again from page 0 with an empty list, so results from the previous
        // keyword don't stay above the new ones.
        currentPage = 0;
        adapter.clear();
        adapter.notifyDataSetChanged();
        getSongList = new GetSongList(this, ListType.ALL, keyword, this);
        getSongList.execute(currentPage);
    }

    @Override
    public void onStartGetList() {
        dialog.show();
    }

    @Override
    public void onGetListComplete(List<Song> songList, boolean isLast) {
        dialog.dismiss();
        isLastPage = isLast;
        if (songList != null) {
            // Advances only when a page actually arrived. For example, after pages 0 and 1 it is
            // 2, the page onBottomReached asks for next. A failed page keeps the same number.
            currentPage++;
            adapter.addAll(songList);
        } else {
            // A null list means the request failed. The alert leaves the rows already shown in
            // place.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_get_list_fail)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }
    }

    @Override
    public void onBottomReached() {
        // Starts the next page only when the previous task has finished and it did not report the
        // last page. Repeated bottom callbacks during a load therefore start no duplicate request.
        if (getSongList.getStatus() == AsyncTask.Status.FINISHED && !isLastPage) {
            getSongList = new GetSongList(this, ListType.ALL, keyword, this);
            getSongList.execute(currentPage);
        }
    }
}
