/*
 * Shows recorded songs in a list where each row can open a playback panel that plays the
 * recording's file through one shared MediaPlayer. Tapping a row closes whichever panel is open,
 * releases the player, opens the tapped row's panel and starts loading its file. The play/pause,
 * stop, close and delete buttons find their record by the adapter position stored in the button
 * tag. Once the player is prepared, a background thread reads the position once a second and posts
 * partial rebinds on the UI thread. Playback state lives in each Record, while selectedPos and
 * selectedRec tell the player callbacks which row to update.
 */
package com.dalvolix.ekaraoke.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.model.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder>
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
    /**
     * Payload tags for partial rebinds: PROGRESS sets only the bar and PLAY_PAUSE only the icon,
     * so the once-a-second update does not rebind the whole row and reattach its listeners.
     */
    private enum PAYLOAD_TYPE {
        PROGRESS,
        PLAY_PAUSE
    }

    /**
     * Caches the row's views; player is the panel container that onBindViewHolder shows or hides
     * from the record's player-showing flag.
     */
    static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView   lblName;
        TextView   lblLyrics;
        ImageButton btnPlayPause;
        ImageButton btnStop;
        ImageButton btnClose;
        ImageButton btnDel;
        ProgressBar proPlay;
        LinearLayout player;

        RecordViewHolder(View itemView) {
            super(itemView);

            lblName = itemView.findViewById(R.id.lbl_name);
            lblLyrics = itemView.findViewById(R.id.lbl_lyrics);
            btnPlayPause = itemView.findViewById(R.id.btn_play_pause);
            btnStop = itemView.findViewById(R.id.btn_stop);
            btnClose = itemView.findViewById(R.id.btn_close);
            proPlay = itemView.findViewById(R.id.pro_play);
            player = itemView.findViewById(R.id.lay_player);
            btnDel = itemView.findViewById(R.id.btn_del);
        }
    }
    /**
     * The caller's list is kept as given, not copied, so addAll and the delete action change that
     * same list.
     */
    private List<Record> data;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The one player for all rows, or null when nothing is loaded; playRecord replaces it and
     * releasePlayer clears it.
     */
    private MediaPlayer player;
    private Database     db;
    /**
     * Row and record whose panel was opened last; onPrepared, the polling thread and onCompletion
     * all update this row, not the one whose button was pressed.
     */
    private int    selectedPos;
    private Record selectedRec;
    /**
     * Volatile because the polling thread reads it; releasePlayer sets it true and onPrepared sets
     * it back to false.
     */
    private volatile boolean isReleasePlayer;

    public RecordAdapter(List<Record> data, Context context) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        db = new Database(context);
    }

    public void addAll(List<Record> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecordViewHolder(inflater.inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecordViewHolder holder, int position) {
        final Record rec = data.get(position);

        holder.lblLyrics.setText(rec.getLyrics());
        holder.lblName.setText(rec.getName());
        holder.player.setVisibility(rec.isPlayerShowing() ? View.VISIBLE : View.GONE);
        holder.btnPlayPause.setImageResource(
                rec.isPlaying() ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        holder.proPlay.setProgress(rec.getCurSecond());
        holder.proPlay.setMax(rec.getTotalSecond());

        // Each button carries the adapter position it was bound at, so the shared onClick can look
        // up the record.
        holder.btnClose.setTag(position);
        holder.btnClose.setOnClickListener(this);

        holder.btnPlayPause.setTag(position);
        holder.btnPlayPause.setOnClickListener(this);

        holder.btnStop.setTag(position);
        holder.btnStop.setOnClickListener(this);

        holder.btnDel.setTag(position);
        holder.btnDel.setOnClickListener(this);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row whose panel is already open does nothing, so its playback is not
                // restarted.
                if (rec.isPlayerShowing()) {
                    return;
                }

                // Stops and resets the record whose panel is open, playing or paused, before the
                // new one starts. Only one panel can be open, so the loop breaks after one.
                for (int i = 0; i < getItemCount(); i++) {
                    Record other = data.get(i);
                    if (other.isPlayerShowing()) {
                        releasePlayer();
                        other.setPlayerShowing(false);
                        other.setCurSecond(0);
                        other.setTotalSecond(0);
                        other.setPlaying(false);
                        notifyItemChanged(i);
                        break;
                    }
                }

                // Uses the holder's current adapter position rather than the position captured at
                // bind time.
                selectedPos = holder.getAdapterPosition();
                selectedRec = rec;
                rec.setPlayerShowing(true);
                notifyItemChanged(selectedPos);
                // The row shows its panel at once, but the pause icon and the bar's maximum appear
                // only after onPrepared rebinds it.
                playRecord(rec);
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            // Only the first payload is read; any others queued for the same rebind are ignored.
            PAYLOAD_TYPE type = (PAYLOAD_TYPE) payloads.get(0);
            switch (type) {
                case PROGRESS:
                    holder.proPlay.setProgress(data.get(position).getCurSecond());
                    break;
                case PLAY_PAUSE:
                    holder.btnPlayPause.setImageResource(
                            data.get(position).isPlaying() ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
                    break;
            }
        } else {
            // An empty payload list falls back to the full bind above.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The tag was set as an Integer in onBindViewHolder and is unboxed here.
        final int pos = (int) view.getTag();
        final Record rec = data.get(pos);

        switch (id) {
            case R.id.btn_play_pause:
                // With a loaded player this toggles pause and resume; with no player (after stop)
                // a new one is created, and its onPrepared marks the record as playing.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    rec.setPlaying(false);
                } else if (player != null) {
                    player.start();
                    rec.setPlaying(true);
                } else {
                    playRecord(rec);
                }

                // Partial rebind of only the icon. In the new-player case isPlaying is still false
                // here, and onPrepared's full rebind corrects the icon.
                notifyItemChanged(pos, PAYLOAD_TYPE.PLAY_PAUSE);
                break;
            case R.id.btn_stop:
                // Stop keeps the panel open but resets time and icon; the full rebind also resets
                // the bar.
                releasePlayer();
                rec.setPlaying(false);
                rec.setCurSecond(0);
                rec.setTotalSecond(0);
                notifyItemChanged(pos);
                break;
            case R.id.btn_close:
                // Close is the same as stop, and also hides the panel.
                releasePlayer();
                rec.setPlayerShowing(false);
                rec.setCurSecond(0);
                rec.setTotalSecond(0);
                rec.setPlaying(false);
                notifyItemChanged(pos);
                break;
            case R.id.btn_del:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_confirm_del)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The database row is deleted once the file is deleted or already
                                // gone. The list entry is removed only when both succeed.
                                File file = new File(rec.getPath());
                                if ((file.delete() || !file.exists()) && db.delRecord(rec.getRecId())) {
                                    data.remove(pos);
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();
                break;
        }
    }

    /**
     * Replaces the shared player. The stream can be closed right after setDataSource, because
     * MediaPlayer lets the caller close the descriptor once that call returns. If opening fails,
     * the error is only logged, the new player is released and onPrepared never fires.
     */
    private void playRecord(Record record) {
        // The listeners are set before loading, so this adapter receives onPrepared and
        // onCompletion.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);

        try (FileInputStream dis = new FileInputStream(record.getPath())) {
            player.setDataSource(dis.getFD());
            // Returns at once; playback begins in onPrepared once preparation finishes.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // The parameter shadows the field; the polling thread compares this instance against the
        // field to notice a replaced player.
        player.start();

        // Clears the flag that releasePlayer set when the previous panel was closed, so the new
        // polling thread can run.
        isReleasePlayer = false;
        // Milliseconds become whole seconds for the bar maximum, e.g. 95,400 ms gives 95; the poll
        // divides the same way, so the bar stops at 95.
        selectedRec.setTotalSecond(player.getDuration() / 1000);
        selectedRec.setPlaying(true);
        notifyItemChanged(selectedPos);

        // Polls the playback position once a second until the player is released or replaced
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isReleasePlayer) {
                    int second;
                    // Reads under the lock that releasePlayer holds, and only while this thread's
                    // player is still the shared one, so a stop and a new play end this thread.
                    synchronized (RecordAdapter.this) {
                        if (isReleasePlayer || RecordAdapter.this.player != player) {
                            break;
                        }
                        second = player.getCurrentPosition() / 1000;
                    }
                    // Written outside the lock, to whichever record is selected at that moment.
                    selectedRec.setCurSecond(second);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(selectedPos, PAYLOAD_TYPE.PROGRESS);
                        }
                    });

                    try {
                        // The one-second sleep sets the refresh rate, so the bar moves in steps of
                        // about one second.
                        Thread.sleep(1_000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Finishing playback closes and resets the panel the same way the close button does.
        releasePlayer();
        selectedRec.setPlayerShowing(false);
        selectedRec.setCurSecond(0);
        selectedRec.setTotalSecond(0);
        selectedRec.setPlaying(false);
        notifyItemChanged(selectedPos);
    }

    /**
     * Synchronized on the adapter, the same lock the polling thread reads under. The flag is set
     * even when no player exists, and a second call does nothing more.
     */
    public synchronized void releasePlayer() {
        isReleasePlayer = true;

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
