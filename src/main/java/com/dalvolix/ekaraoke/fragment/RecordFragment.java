/*
 * Lists the recordings stored in the local database, reading them in the background with
 * GetRecordList and adding them to a RecordAdapter once loaded. The task holds the fragment only
 * through a WeakReference, so a pending task does not keep a destroyed fragment alive, and its
 * background and completion steps check that the fragment still exists. The adapter's player is
 * released when the fragment is destroyed.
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
import com.dalvolix.ekaraoke.adapter.RecordAdapter;
import com.dalvolix.ekaraoke.model.Record;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends ListFragment
{
    private Database db;
    private RecordAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        db = new Database(this.getContext());
        adapter = new RecordAdapter(new ArrayList<Record>(), getContext());

        new GetRecordList(this).execute();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Releasing before super.onDestroy frees the adapter's player while the fragment is still
        // intact.
        adapter.releasePlayer();
        super.onDestroy();
    }

    private static class GetRecordList extends AsyncTask<Void, Void, List<Record>>
    {
        private WeakReference<RecordFragment> weakReference;

        GetRecordList(RecordFragment fragment)
        {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            weakReference.get().lockUI();
        }

        @Override
        protected void onPostExecute(List<Record> list)
        {
            RecordFragment fragment = weakReference.get();
            // The fragment may be gone by now
            if (fragment != null)
            {
                // Items are added before unlocking, so the list is already filled when the UI
                // becomes usable again.
                fragment.adapter.addAll(list);
                fragment.unlockUI();
            }
        }

        @Override
        protected List<Record> doInBackground(Void... voids)
        {
            RecordFragment fragment = weakReference.get();
            // The database query runs on the background thread; if the fragment has already been
            // collected, it returns null without querying.
            return fragment == null ? null : fragment.db.getRecordList();
        }
    }
}
