/*
 * Lists songs with name, lyrics, a type badge, a favorite checkbox and a download progress bar.
 * Tapping a row stores its index and opens one shared bottom sheet, built in the constructor,
 * whose buttons all route to onClick and act on the song at selectedPos. Downloads run through
 * DownloadFile with this adapter as its callback, and the start, progress and completion callbacks
 * update the song at downloadPos. Favorite and offline changes are written through Database and,
 * when that call returns true, broadcast with the song attached. download and favorite copy such a
 * change from outside into the matching song in this list.
 */
package com.dalvolix.ekaraoke.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolix.ekaraoke.App;
import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.activity.DetailActivity;
import com.dalvolix.ekaraoke.activity.SingActivity;
import com.dalvolix.ekaraoke.async.DownloadFile;
import com.dalvolix.ekaraoke.model.Song;

import java.io.File;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder>
        implements DownloadFile.DownloadFileEvent, View.OnClickListener {

    /**
     * Lets the owner know that the last row has been bound.
     */
    public interface SongAdapterEvent {
        void onBottomReached();
    }

    /**
     * Null when the two-argument constructor is used, in which case no bottom-reached call is
     * made.
     */
    private SongAdapterEvent event;

    static class SongViewHolder extends RecyclerView.ViewHolder {
        TextView lblLyrics;
        TextView lblName;
        TextView lblType;
        CheckBox chkFav;
        ProgressBar proDownload;

        SongViewHolder(View itemView) {
            super(itemView);

            lblLyrics = itemView.findViewById(R.id.lbl_lyrics);
            lblName = itemView.findViewById(R.id.lbl_name);
            lblType = itemView.findViewById(R.id.lbl_type);
            chkFav = itemView.findViewById(R.id.chk_fav);
            proDownload = itemView.findViewById(R.id.pro_download);
        }
    }

    /**
     * The caller's list is kept as given, so add, remove and clear change that same list.
     */
    private List<Song> data;
    private Context context;
    private LayoutInflater inflater;
    private Database database;

    /**
     * One sheet serves every row. The download and favorite buttons are kept as fields because
     * their icon and text are switched for each tapped song.
     */
    private BottomSheetDialog bottomSheetDialog;
    private Button btnDownload;
    private Button btnFav;

    /**
     * Index of the last tapped row. Sheet actions act on this index at the time they run.
     */
    private int selectedPos;
    /**
     * Index of the row whose download was started last. The download callbacks act on it.
     */
    private int downloadPos;

    public SongAdapter(List<Song> data, Context context) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.database = new Database(context);

        // Built once per adapter; the five sheet buttons all share this adapter's onClick.
        bottomSheetDialog = new BottomSheetDialog(context);
        View v = inflater.inflate(R.layout.bottom_sheet_dialog_song, null);
        bottomSheetDialog.setContentView(v);

        Button btnKaraoke = v.findViewById(R.id.btn_karaoke);
        btnKaraoke.setOnClickListener(this);

        btnDownload = v.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);

        btnFav = v.findViewById(R.id.btn_favorite);
        btnFav.setOnClickListener(this);

        Button btnAdd2Playlist = v.findViewById(R.id.btn_add_playlist);
        btnAdd2Playlist.setOnClickListener(this);

        Button btnDetail = v.findViewById(R.id.btn_detail);
        btnDetail.setOnClickListener(this);
    }

    /**
     * Same as the two-argument constructor, plus the listener for reaching the bottom.
     */
    public SongAdapter(List<Song> data, Context context, SongAdapterEvent event) {
        this(data, context);
        this.event = event;
    }

    public void addAll(List<Song> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void add(Song song) {
        data.add(song);
        notifyDataSetChanged();
    }

    public void remove(Song song) {
        // Removes the first element equal to song, going by Song's equals.
        data.remove(song);
        notifyDataSetChanged();
    }

    /**
     * Copies the downloaded flag into the first equal song and rebinds that row; a song not in the
     * list is ignored.
     */
    public void download(Song song) {
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Song s = data.get(i);
            if (s.equals(song)) {
                s.setDownloaded(song.isDownloaded());
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Copies the favorite flag into the first equal song and rebinds that row; a song not in the
     * list is ignored.
     */
    public void favorite(Song song) {
        for (int i = 0, n = getItemCount(); i < n; i++) {
            Song s = data.get(i);
            if (s.equals(song)) {
                s.setFavorite(song.isFavorite());
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Empties the list without notifying, so the RecyclerView is not told until a later notify,
     * such as the one in addAll.
     */
    public void clear() {
        data.clear();
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SongViewHolder(inflater.inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, final int position) {
        final Song song = data.get(position);

        holder.lblName.setText(song.getName());
        holder.lblLyrics.setText(song.getLyrics());

        // The default case comes first, but the order does not matter: MP3, MP4, MKV and AVI get
        // the mp3 badge, and every other type gets the mid badge.
        switch (song.getType()) {
            default:
                holder.lblType.setText(R.string.mid);
                holder.lblType.setBackgroundResource(R.drawable.bg_mid_type);
                break;
            case MP3:
            case MP4:
            case MKV:
            case AVI:
                holder.lblType.setText(R.string.mp3);
                holder.lblType.setBackgroundResource(R.drawable.bg_mp3_type);
                break;
        }

        // The bar shows only while the song's show-progress flag is set, which onStartDownload
        // sets and onCompleted clears.
        holder.proDownload.setVisibility(song.isShowProgress() ? View.VISIBLE : View.GONE);
        holder.proDownload.setProgress(song.getProgress());
        holder.chkFav.setChecked(song.isFavorite());
        // The checkbox has already toggled itself when the click arrives, so isChecked is the new
        // value that is copied into the song.
        holder.chkFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("karaoke_dev", "selectedPos " + position);
                CheckBox checkBox = (CheckBox) view;
                song.setFavorite(checkBox.isChecked());
                // Uses the position captured when this row was bound.
                notifyItemChanged(position);

                // The local flag changes either way; the broadcast goes out only when the database
                // call returns true.
                if (database.favoriteSong(song)) {
                    Intent intent = new Intent(Const.INTENT_FILTER_FAV);
                    intent.putExtra("SONG", song);
                    context.sendBroadcast(intent);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sheet actions later read this index; the captured bind position is used, not the
                // holder's current one.
                selectedPos = position;
                // The button offers the opposite of the current state: a favorite song shows
                // unfavorite with an empty star.
                if (song.isFavorite()) {
                    btnFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_star_border_black, 0, 0);
                    btnFav.setText(R.string.unfavorite);
                } else {
                    btnFav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_star_yellow, 0, 0);
                    btnFav.setText(R.string.favorite);
                }
                // A downloaded song shows delete in place of download.
                if (song.isDownloaded()) {
                    btnDownload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_del_black, 0, 0);
                    btnDownload.setText(R.string.delete);
                } else {
                    btnDownload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_file_download_black, 0, 0);
                    btnDownload.setText(R.string.download);
                }
                bottomSheetDialog.show();
            }
        });

        // Fires on every bind of the last position, including rebinds from notifyItemChanged, so
        // the listener can be called more than once for the same row.
        if (position == getItemCount() - 1 && event != null) {
            event.onBottomReached();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            // The payload is the Integer progress that onUpdate passes; only the first payload is
            // applied.
            holder.proDownload.setProgress((int) payloads.get(0));
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onStartDownload() {
        // Applies to the row whose download started, even if another row is tapped meanwhile.
        data.get(downloadPos).setShowProgress(true);
        notifyItemChanged(downloadPos);
    }

    @Override
    public void onUpdate(int progress) {
        // Also stored in the song, so a full rebind shows the same value.
        data.get(downloadPos).setProgress(progress);
        notifyItemChanged(downloadPos, progress);
    }

    @Override
    public void onCompleted(boolean success, int code, String savePath) {
        Song song = data.get(downloadPos);
        song.setShowProgress(false);
        // Rebinds the row on either outcome, so its progress bar hides.
        notifyItemChanged(downloadPos);
        // On failure only the progress bar is hidden; the song stays not downloaded and no message
        // is shown.
        if (success) {
            song.setDownloaded(true);
            // Runs after the downloaded flag is set, so the database receives the song as
            // downloaded.
            if (database.offlineSong(song)) {
                Intent intent = new Intent(Const.INTENT_FILTER_DWN);
                intent.putExtra("SONG", song);
                context.sendBroadcast(intent);
            }
            Toast.makeText(context, R.string.msg_download_song_suc, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet is closed first, then the action runs on the last tapped row.
        bottomSheetDialog.dismiss();
        final Song song = data.get(selectedPos);

        switch (view.getId()) {
            case R.id.btn_karaoke:
                Intent sing = new Intent(context, SingActivity.class);
                sing.putExtra("SONG", song);
                context.startActivity(sing);
                break;
            case R.id.btn_download:
                if (song.isDownloaded()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.msg_confirm_del)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The same path the download writes to: the app's downloads
                                    // directory plus the song number.
                                    File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + song.getNumber());
                                    // If the delete fails, downloaded stays true, so the check
                                    // below skips the database update, the broadcast and the
                                    // toast.
                                    if (file.delete()) {
                                        song.setDownloaded(false);
                                    }
                                    // Short-circuit: the database is updated only after the file
                                    // is gone.
                                    if (!song.isDownloaded() && database.offlineSong(song)) {
                                        notifyItemChanged(selectedPos);

                                        Intent intent = new Intent(Const.INTENT_FILTER_DWN);
                                        intent.putExtra("SONG", song);
                                        context.sendBroadcast(intent);

                                        Toast.makeText(context, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                } else {
                    String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + song.getNumber();
                    // The server is asked by song id and number, while the file is stored under
                    // the song number.
                    downloadPos = selectedPos;
                    // Results come back through this adapter's DownloadFileEvent methods, which
                    // act on downloadPos.
                    new DownloadFile(Const.API_URL + "/download?id=" + song.getId()
                            + "&songNumber=" + song.getNumber(), path, this).execute();
                }
                break;
            case R.id.btn_favorite:
                // Toggles the flag and rebinds the row; the broadcast depends on the database
                // result.
                song.setFavorite(!song.isFavorite());
                notifyItemChanged(selectedPos);

                if (database.favoriteSong(song)) {
                    Intent intent = new Intent(Const.INTENT_FILTER_FAV);
                    intent.putExtra("SONG", song);
                    context.sendBroadcast(intent);
                }
                break;
            case R.id.btn_add_playlist:
                // The result of App.add2PlayList chooses between the success and error messages.
                boolean success = App.add2PlayList(song);
                Toast.makeText(context,
                        success ? R.string.msg_add_playlist_suc : R.string.msg_add_playlist_err,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_detail:
                // Passes the song to the detail screen under the same SONG key that the sing
                // intent uses.
                Intent detail = new Intent(context, DetailActivity.class);
                detail.putExtra("SONG", song);
                context.startActivity(detail);
                break;
        }
    }
}
