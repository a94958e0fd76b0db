/*
 * Shows the paged list of hot songs, fetching one page per GetSongList task and appending each
 * page to one SongAdapter. currentPage counts the pages loaded so far and is also the next page
 * requested. It advances only on success, so a retry asks for the same page again. Scrolling to
 * the bottom and the retry button both start a new task only after the previous one has finished,
 * and scrolling stops fetching once the server reports the last page.
 */
package com.dalvolix.ekaraoke.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.adapter.SongAdapter;
import com.dalvolix.ekaraoke.async.GetSongList;
import com.dalvolix.ekaraoke.enm.ListType;
import com.dalvolix.ekaraoke.model.Song;

import java.util.ArrayList;
import java.util.List;

public class HotFragment extends ListFragment implements GetSongList.GetSongListEvent,
        SongAdapter.SongAdapterEvent, View.OnClickListener {
    private SongAdapter adapter;
    private GetSongList getSongList;
    private boolean isLastPage;
    /**
     * Zero means nothing has loaded yet, so onCreate builds the adapter and requests page 0 only
     * then.
     */
    private int currentPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentPage == 0) {
            adapter = new SongAdapter(new ArrayList<Song>(), getContext(), this);
            getSongList = new GetSongList(getContext(), ListType.HOT, this);
            getSongList.execute(currentPage);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // recyclerView and btnRetry come from ListFragment's view, so they are used only after
        // super.onCreateView.
        recyclerView.setAdapter(adapter);
        btnRetry.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStartGetList() {
        Log.d("ekaraoke_debug", "Starting get list...");
        if (btnRetry != null)
            btnRetry.setVisibility(View.GONE);
        lockUI();
    }

    @Override
    public void onGetListComplete(List<Song> songList, boolean isLast) {
        Log.d("ekaraoke_debug", "Get list completed!!!");
        this.isLastPage = isLast;
        unlockUI();
        if (songList != null) {
            currentPage++;
            adapter.addAll(songList);
        } else {
            // The alert appears only while the fragment is visible, and the retry button only when
            // no songs have loaded, since a partly filled list can still grow by scrolling.
            if (isVisible())
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_get_list_fail)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();

            if (adapter.getItemCount() == 0)
                if (btnRetry != null)
                    btnRetry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavorite(Song song) {
        adapter.favorite(song);
    }

    @Override
    public void onDownload(Song song) {
        adapter.download(song);
    }

    @Override
    public void onBottomReached() {
        Log.d("ekaraoke_debug", "At bottom of list");
        // Nếu đã load xong lần trước và chưa phải trang cuối
        if (getSongList.getStatus() == AsyncTask.Status.FINISHED && !isLastPage) {
            // An AsyncTask runs only once, so each page needs a new task.
            getSongList = new GetSongList(getContext(), ListType.HOT, this);
            getSongList.execute(currentPage);
        }
    }

    @Override
    public void onClick(View view) {
        // The retry button requests the current page; the FINISHED check keeps a second request
        // from overlapping one in flight.
        if (getSongList.getStatus() == AsyncTask.Status.FINISHED) {
            getSongList = new GetSongList(getContext(), ListType.HOT, this);
            getSongList.execute(currentPage);
        }
    }
}
