/*
 * Draws a fixed string with an anti-aliased paint whose size is given in sp and converted to
 * pixels. The intrinsic width is the measured text width rounded up. The intrinsic height is the
 * font's full top-to-bottom span. draw puts the top of the text at the top of the bounds, so a
 * drawable sized to its intrinsic size holds the text exactly.
 */
package com.dalvolix.karaokeplayer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;

/**
 * Draws one line of text in one colour. Its intrinsic size is the size of the text.
 */
public class TextDrawable extends Drawable {
    private final String text;
    private final Paint paint;

    public TextDrawable(String text, int color, float size, Resources resources) {
        this.text = text;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Converts sp to pixels through the display metrics, so the size follows the screen
        // density and the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                resources.getDisplayMetrics()));
    }

    /**
     * Width of another string drawn with this drawable's paint.
     */
    public int calcIntrinsicWidth(String s) {
        // Rounds up, so a measured width of 41.2 px becomes 42 and the text is not cut off.
        return (int) Math.ceil(paint.measureText(s));
    }

    @Override
    public int getIntrinsicWidth() {
        return calcIntrinsicWidth(text);
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // top is negative (above the baseline) and bottom is positive. For example, with top -30
        // and bottom 8 the height is 38.
        return metrics.bottom - metrics.top;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Moves the baseline down by -top. With top -30 the baseline sits 30 px below the bounds'
        // top, so the tallest glyphs start at the edge.
        canvas.drawText(text, getBounds().left, getBounds().top - paint.getFontMetricsInt().top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the text covers only part of its bounds and the rest stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
