package com.dalvolix.ekaraoke.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.control.WorkingDialog;
import com.dalvolix.ekaraoke.model.Song;

/**
 * Base of the song and record lists: a vertical list with a retry button hidden until a load
 * fails. lockUI may be called from onCreate, before any view exists, so it blocks the screen with
 * a dialog rather than through the view.
 */
public class ListFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected Button btnRetry;
    private WorkingDialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        btnRetry = view.findViewById(R.id.btn_retry);
        return view;
    }

    public void lockUI() {
        if (dialog == null)
            dialog = new WorkingDialog(getContext());
        dialog.show();
    }

    public void unlockUI() {
        if (dialog != null)
            dialog.dismiss();
    }

    // Called by MainActivity's receiver when a song's favorite flag changed in any list
    public void onFavorite(Song song) {
    }

    // Called by MainActivity's receiver when a song was downloaded or its file deleted
    public void onDownload(Song song) {
    }
}
