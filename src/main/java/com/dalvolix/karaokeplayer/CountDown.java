/*
 * Shows a red count of 3, 2, 1, one number per second, and then hides itself. The attribute-set
 * constructor inflates the layout, finds the text view and creates a Handler on the thread that
 * builds the view. start() then runs a background thread that sleeps between numbers and posts
 * every text and visibility change through that Handler, so only the Handler's thread touches the
 * views.
 */
package com.dalvolix.karaokeplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CountDown extends ConstraintLayout {
    private TextView textView;
    private Handler handler;

    public CountDown(Context context) {
        super(context);
    }

    public CountDown(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new Handler();
        View view = LayoutInflater.from(context).inflate(R.layout.count_down_layout, this);
        textView = view.findViewById(R.id.textView);
        textView.setTextColor(Color.RED);
        // The view starts hidden and only becomes visible once start() posts the first number.
        setVisibility(View.INVISIBLE);
    }

    public void start() {
        new Thread(new Runnable() {
            // Each start() call builds its own Runnable, so each run has its own counter; the
            // posted runnables read count when they run, not when they are posted.
            int count = 3;

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(String.valueOf(count));
                        setVisibility(View.VISIBLE);
                    }
                });

                // The count goes 3, 2, 1 and the loop exits at 0, so 0 is never shown and the
                // whole count takes about three seconds.
                while (count > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(String.valueOf(count));
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    count--;
                }

                // Runs after the last one-second sleep, so the view is hidden about three seconds
                // after start().
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }
}
