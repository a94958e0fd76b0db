/*
 * Shows the "new" song list one page at a time, loading pages through GetSongList tasks and
 * appending them to a SongAdapter. currentPage is the next page to request and only advances when
 * a page arrives, so a failed load is retried on the same page. A load starts in onCreate, when
 * the list end is reached, or when the retry button is pressed; the last two start a new task only
 * after the previous one has finished. Results come back through onStartGetList and
 * onGetListComplete, which lock and unlock the UI around each load.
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

public class NewFragment extends ListFragment implements
        GetSongList.GetSongListEvent, SongAdapter.SongAdapterEvent, View.OnClickListener
{
    private GetSongList getSongList;
    private SongAdapter adapter;
    /**
     * Index of the next page to fetch; 0 means no page has loaded yet.
     */
    private int currentPage;
    /**
     * Set from each completed load; once true, reaching the bottom requests nothing further.
     */
    private boolean isLastPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Only set up and load the first page when no page has been loaded yet
        if (currentPage == 0)
        {
            //Create the adapter for the list
            adapter = new SongAdapter(new ArrayList<Song>(), this.getContext(), this);

            getSongList = new GetSongList(this.getContext(), ListType.NEW, this);
            getSongList.execute(currentPage);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        recyclerView.setAdapter(adapter);
        btnRetry.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStartGetList()
    {
        Log.d("htdu87", "Starting get list...");

        if (btnRetry != null)
            btnRetry.setVisibility(View.GONE);

        lockUI();
    }

    @Override
    public void onGetListComplete(List<Song> list, boolean isLastPage)
    {
        Log.d("htdu87", "Get list completed!!!");

        this.isLastPage = isLastPage;
        unlockUI();

        if (list != null)
        {
            // Advancing only on success means that after pages 0 and 1 load, currentPage is 2, and
            // a failed load leaves it at 2 so the next attempt asks for page 2 again.
            currentPage++;
            adapter.addAll(list);
        }
        else
        {
            if (this.isVisible())
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_get_list_fail)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();

            // The retry button appears only when nothing has loaded; with items already shown,
            // reaching the bottom again retries instead.
            if (adapter.getItemCount() == 0 && btnRetry != null)
                btnRetry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBottomReached()
    {
        Log.d("htdu87", "At bottom of list");

        // Checking FINISHED keeps one request in flight at a time, so repeated bottom events while
        // a page loads do not fetch the same page twice.
        if (getSongList.getStatus() == AsyncTask.Status.FINISHED && !isLastPage)
        {
            //Get the next page of the song list if the current task is finished
            getSongList = new GetSongList(this.getContext(), ListType.NEW, this);
            getSongList.execute(currentPage);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Retries the current page; unlike onBottomReached this does not check isLastPage.
        if (getSongList.getStatus() == AsyncTask.Status.FINISHED)
        {
            getSongList = new GetSongList(this.getContext(), ListType.NEW, this);
            getSongList.execute(currentPage);
        }
    }

    @Override
    public void onDownload(Song song)
    {
        adapter.download(song);
    }

    @Override
    public void onFavorite(Song song)
    {
        adapter.favorite(song);
    }
}
