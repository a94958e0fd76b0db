/*
 * Plays a song file and shows its lyrics on two Lyrics views that take turns, each with its own
 * CountDown. setSongData loads the first two lines into the two views, and start() opens the file
 * and prepares a MediaPlayer in the background. onPrepared starts the audio and a thread that
 * polls the playback position, starting each countdown and lyric line when its time arrives; even
 * lines go to the first views and odd lines to the second. When a Lyrics view ends its line,
 * onFinish loads the next unused line into that same view. Completion and errors go to the
 * PlayerEvent listener, and release() ends the polling and frees the MediaPlayer.
 */
package com.dalvolix.karaokeplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class Player extends ConstraintLayout implements Lyrics.LyricsEvent, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlayerEvent {
        void onFinish();

        void onError(int errorCode, int extraCode);
    }

    private List<List<Long>> songIntervals;
    private List<List<String>> songWords;
    private List<Long> startTimes;
    private List<Long> countDowns;
    private String songPath;

    private PlayerEvent event;
    private MediaPlayer audioPlayer;
    private Lyrics firstLyrics;
    private Lyrics secondLyrics;
    private CountDown firstCountDown;
    private CountDown secondCountDown;
    private Handler handler;
    /**
     * Index in songWords of the next line not yet loaded into a Lyrics view.
     */
    private int lineIndex;
    /**
     * Index of the next countdown time still to fire.
     */
    private int countDownIndex;
    /**
     * Index of the next line still to start playing; its parity picks the view.
     */
    private int currentLineIndex;
    /**
     * The polling loop reads this in its loop condition outside the lock, so it is volatile to see
     * release() set it.
     */
    private volatile boolean releasePlayer;

    public Player(Context context) {
        super(context);
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new Handler();
        View view = LayoutInflater.from(context).inflate(R.layout.player_layout, this);
        firstLyrics = view.findViewById(R.id.first_lyrics);
        firstLyrics.setOnLyricsEventListener(this);
        secondLyrics = view.findViewById(R.id.second_lyrics);
        secondLyrics.setOnLyricsEventListener(this);
        firstCountDown = view.findViewById(R.id.first_count_down);
        secondCountDown = view.findViewById(R.id.second_count_down);
    }

    /**
     * songWords and songIntervals hold one list per line. startTimes and countDowns are playback
     * positions in ms, in ascending order. A song of one line loads only the first row.
     */
    public void setSongData(List<List<Long>> songIntervals, List<List<String>> songWords,
                            List<Long> startTimes, List<Long> countDowns, String songPath) {
        // Resetting every counter lets one Player be reused for another song.
        lineIndex = 0;
        currentLineIndex = 0;
        countDownIndex = 0;
        releasePlayer = false;

        this.songIntervals = songIntervals;
        this.songWords = songWords;
        this.startTimes = startTimes;
        this.countDowns = countDowns;
        this.songPath = songPath;

        // After these checks lineIndex equals the number of lines already loaded: 0, 1 or 2.
        if (songIntervals.size() >= 1) {
            firstLyrics.setLyricsData(songWords.get(0), songIntervals.get(0));
            lineIndex = 1;
        }
        if (songIntervals.size() >= 2) {
            secondLyrics.setLyricsData(songWords.get(1), songIntervals.get(1));
            lineIndex = 2;
        }
    }

    public void setPlayerEventListener(PlayerEvent event) {
        this.event = event;
    }

    /**
     * Playback begins in onPrepared once prepareAsync completes. A file that cannot be opened or
     * played releases the new player and is reported through PlayerEvent.onError.
     */
    public void start() {
        try (FileInputStream input = new FileInputStream(songPath)) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);
            audioPlayer.setOnErrorListener(this);
            audioPlayer.setDataSource(input.getFD());
            audioPlayer.prepareAsync();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } catch (IOException e) {
            e.printStackTrace();
            audioPlayer.release();
            audioPlayer = null;
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Holds the lock that the polling thread reads the position under, so it never reads a
     * released player.
     */
    public synchronized void release() {
        if (audioPlayer != null) {
            // The lock makes the polling thread see the flag and the null player together, so it
            // stops before calling getCurrentPosition on a released player.
            releasePlayer = true;
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Each Lyrics view calls this from its own background thread; the bounds check runs there,
     * while the load and the increment of lineIndex run on the Handler's thread 300 ms later,
     * leaving the finished line on screen briefly.
     */
    @Override
    public void onFinish(final int id) {
        if (lineIndex < songWords.size()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (id == R.id.first_lyrics) {
                        firstLyrics.setLyricsData(songWords.get(lineIndex), songIntervals.get(lineIndex));
                    } else {
                        secondLyrics.setLyricsData(songWords.get(lineIndex), songIntervals.get(lineIndex));
                    }

                    lineIndex++;
                }
            }, 300);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (event != null) {
            event.onError(what, extra);
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (event != null) {
            event.onFinish();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Both sizes are taken once, before the thread starts, and bound the indexes for the whole
        // loop.
        final int num = startTimes.size();
        final int count = countDowns.size();

        mp.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int currentPosition;

                // Polls the position every 50 ms, so lines and countdowns can start up to about 50
                // ms late. The loop ends when released, when another player has replaced this one,
                // or when every start time has passed.
                while (!releasePlayer && currentLineIndex < num) {
                    synchronized (Player.this) {
                        // The identity check also ends a loop left from an earlier start() once
                        // audioPlayer points to a newer player.
                        if (releasePlayer || audioPlayer != mp) {
                            break;
                        }
                        currentPosition = mp.getCurrentPosition();
                    }

                    // At most one countdown fires per poll, on the view of the line due to start
                    // next: with currentLineIndex at 1, the second countdown runs.
                    if (countDownIndex < count && currentPosition >= countDowns.get(countDownIndex)) {
                        // Even lines were loaded into the first Lyrics view and odd lines into the
                        // second, so the same parity picks the countdown.
                        if (currentLineIndex % 2 == 0) {
                            firstCountDown.start();
                        } else {
                            secondCountDown.start();
                        }

                        countDownIndex++;
                    }

                    if (currentPosition >= startTimes.get(currentLineIndex)) {
                        if (currentLineIndex % 2 == 0) {
                            firstLyrics.start();
                        } else {
                            secondLyrics.start();
                        }

                        currentLineIndex++;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
