/*
 * Lists the songs marked favorite in the local Database. GetFavoriteList loads them once on a
 * worker thread, and onFavorite keeps the list in step as songs are marked or unmarked.
 */
package com.dalvolix.ekaraoke.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.adapter.SongAdapter;
import com.dalvolix.ekaraoke.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavFragment extends ListFragment {
    private SongAdapter adapter;
    /**
     * Set when the first load lands, so a later onCreate on this instance neither rebuilds the
     * adapter nor reloads.
     */
    private boolean isLoaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isLoaded) {
            adapter = new SongAdapter(new ArrayList<Song>(), getContext());
            new GetFavoriteList(this).execute();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter made in onCreate is reused, so a recreated view shows the list already
        // loaded.
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onFavorite(Song song) {
        // The song's flag already holds its new state: favorites are added, all others removed.
        if (song.isFavorite())
            adapter.add(song);
        else
            adapter.remove(song);
    }

    @Override
    public void onDownload(Song song) {
        adapter.download(song);
    }

    /**
     * Static with a weak reference, so a pending task does not keep the fragment alive.
     */
    private static class GetFavoriteList extends AsyncTask<Void, Void, List<Song>> {
        private WeakReference<FavFragment> weakReference;

        GetFavoriteList(FavFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            weakReference.get().lockUI();
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            FavFragment fragment = weakReference.get();
            // The fragment may be gone by now
            if (fragment != null) {
                fragment.unlockUI();
                fragment.adapter.addAll(songs);
                fragment.isLoaded = true;
            }
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            FavFragment fragment = weakReference.get();
            // Reads the list off the UI thread; null if the fragment has already been collected.
            return fragment == null ? null : new Database(fragment.getContext()).getFavList();
        }
    }
}
