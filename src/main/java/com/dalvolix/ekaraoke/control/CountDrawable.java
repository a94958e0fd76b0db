/*
 * Draws a red circular badge near the top-right of its bounds with the count centred on it in
 * white. A count with more than two characters is shown as 99+. setNum changes the count and
 * triggers a redraw.
 */
package com.dalvolix.ekaraoke.control;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;

public class CountDrawable extends Drawable {
    private Rect mTxtRect = new Rect();
    private int num;
    private final Paint badge;
    private final Paint number;

    public CountDrawable(int num, float radius, Resources resources) {
        this.num = num;
        // radius is in sp and is converted to pixels for the text size, not for the circle.
        float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, radius, resources.getDisplayMetrics());

        badge = new Paint();
        badge.setColor(Color.RED);
        badge.setAntiAlias(true);
        badge.setStyle(Paint.Style.FILL);

        number = new Paint();
        number.setColor(Color.WHITE);
        number.setTextSize(r);
        number.setAntiAlias(true);
        number.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bound = getBounds();
        float width = bound.right - bound.left;
        float height = bound.bottom - bound.top;
        String s = String.valueOf(num);
        // A quarter of the larger side sets both the circle centre and size: for 48 by 48 bounds,
        // x = 48 - 12 - 1 + 5 = 40, y = 12 - 5 = 7, and the radius is (int) 17.5 = 17, or 18 for
        // three or more characters.
        float x = width - Math.max(width, height) / 2 / 2 - 1;
        x += 5;
        float y = Math.max(width, height) / 2 / 2;
        y -= 5;
        if (s.length() <= 2)
            canvas.drawCircle(x, y, (int) ((Math.max(width, height) / 2 / 2) + 5.5), badge);
        else
            canvas.drawCircle(x, y, (int) ((Math.max(width, height) / 2 / 2) + 6.5), badge);
        number.getTextBounds(s, 0, s.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // Adding half the measured text height lowers the baseline so the glyphs sit vertically
        // centred on the circle.
        float textY = y + (textHeight / 2f);
        if (s.length() > 2)
            canvas.drawText("99+", x, textY, number);
        else
            canvas.drawText(s, x, textY, number);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setNum(int num) {
        this.num = num;
        invalidateSelf();
    }
}
