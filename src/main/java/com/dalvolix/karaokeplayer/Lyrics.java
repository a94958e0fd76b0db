/*
 * Draws one line of lyrics as white text with a red copy clipped over it, and widens the red part
 * from left to right word by word, following per-word durations. setLyricsData joins the words and
 * works out, for each word, how far to advance the clip level per step and how long to sleep
 * between steps. start() runs a thread that takes ten steps per word, posting each new level to a
 * Handler, and then reports this view's id to the LyricsEvent listener. start() needs
 * setLyricsData to have run first, since it reads the lists that setLyricsData builds.
 */
package com.dalvolix.karaokeplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public class Lyrics extends AppCompatImageView {
    /**
     * Each word's highlight grows in this many equal steps, each followed by one sleep.
     */
    private static final int WORD_CLIP_TIMES = 10;
    /**
     * ClipDrawable levels run from 0, where nothing shows, to 10000, where the whole drawable
     * shows.
     */
    private static final int MAX_CLIP_LEVEL = 10000;
    private static final float LYRICS_SIZE = 30;

    public interface LyricsEvent {
        void onFinish(int id);
    }

    private LyricsEvent mEvent;
    private List<Long> mDelays;
    private List<Integer> mSpeeds;
    private List<String> mWords;
    private List<Long> mIntervals;
    private TextDrawable mLyricsDrawable;
    private TextDrawable mHighlightLyricsDrawable;
    private ClipDrawable mClipDrawable;
    private Handler handler;

    public Lyrics(Context context) {
        super(context);
    }

    public Lyrics(Context context, AttributeSet attrs) {
        super(context, attrs);

        // FIT_XY scales the red clip drawable to the view's bounds, the same way the white
        // background fills them, so the two texts line up.
        setScaleType(ScaleType.FIT_XY);
        handler = new Handler();
    }

    public List<String> getWords() {
        return mWords;
    }

    public List<Long> getIntervals() {
        return mIntervals;
    }

    public void setLyricsData(List<String> words, List<Long> intervals) {
        mWords = words;
        mIntervals = intervals;

        genLyrics();
    }

    public void setOnLyricsEventListener(LyricsEvent event) {
        mEvent = event;
    }

    /**
     * The white text is the background and the red text, wrapped in a clip at level 0, is the
     * image, so the line starts fully white.
     */
    private void genLyrics() {
        String line = TextUtils.join(" ", mWords);
        Resources resources = getResources();

        mLyricsDrawable = new TextDrawable(line, Color.WHITE, LYRICS_SIZE, resources);
        mHighlightLyricsDrawable = new TextDrawable(line, Color.RED, LYRICS_SIZE, resources);
        mClipDrawable = new ClipDrawable(mHighlightLyricsDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        setBackgroundDrawable(mLyricsDrawable);
        setImageDrawable(mClipDrawable);
        mClipDrawable.setLevel(0);

        mSpeeds = new ArrayList<>();
        mDelays = new ArrayList<>();

        int baseWidth = mLyricsDrawable.getIntrinsicWidth();
        int len = mWords.size();

        for (int i = 0; i < len; ++i) {
            String word;

            if (i == len - 1) {
                word = mWords.get(i);
            } else {
                // Every word but the last carries its trailing space, so the word widths add up to
                // the width of the joined line.
                word = mWords.get(i) + " ";
            }

            int patchWidth = mLyricsDrawable.calcIntrinsicWidth(word);
            // A word 100 px wide in a 400 px line gives 10000 * 100 / 400 / 10 = 250 per step, so
            // after ten steps a quarter of the line is red; integer division truncates, so the
            // final level can end a little below 10000.
            int newLevel = MAX_CLIP_LEVEL * patchWidth / baseWidth / WORD_CLIP_TIMES;

            mSpeeds.add(newLevel);

            long interval = mIntervals.get(i);
            // A word lasting 1200 ms gets a 120 ms sleep after each of its ten steps.
            long delay = interval / WORD_CLIP_TIMES;

            mDelays.add(delay);
        }
    }

    public void start() {
        new Thread(new Runnable() {
            int i = 0;
            int j = 0;
            int level = 0;
            int n = mDelays.size();

            @Override
            public void run() {
                // Ends after the last word, or sooner if the level reaches 10000; the ten steps of
                // a word already begun always all run.
                while (level < MAX_CLIP_LEVEL && i < n) {
                    for (j = 0; j < WORD_CLIP_TIMES; ++j) {
                        level += mSpeeds.get(i);

                        // level is a field of the thread's Runnable, so the posted code reads its
                        // value when it runs on the Handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mClipDrawable.setLevel(level);
                            }
                        });

                        try {
                            Thread.sleep(mDelays.get(i));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    i++;
                }

                // The listener is called on this background thread, not on the Handler's thread.
                if (mEvent != null) {
                    mEvent.onFinish(getId());
                }
            }
        }).start();
    }
}
