/*
 * Renders a tab's title strip. The constructor fixes the background and text colours once for the
 * normal or incognito model. Each create call then paints a fresh ARGB bitmap sized from the
 * title-height dimension and the display width, places the favicon at the left when one is given,
 * and draws the title ellipsized to the remaining width and centred vertically. The single
 * TextPaint is shared across calls, and create changes its text size every time.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.drarivik.browser.content.widget.R;

/**
 * Draws a tab's title and favicon into a bitmap as wide as the screen and as high as a card's
 * title bar.
 */
public class TabTitleBitmapFactory {
    private final int mBackgroundColor;
    private final TextPaint mTextPaint;

    public TabTitleBitmapFactory(Context context, boolean incognito) {
        Resources res = context.getResources();
        mBackgroundColor = res.getColor(incognito ? R.color.tab_title_background_incognito
                : R.color.tab_title_background);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(res.getColor(incognito ? R.color.tab_title_text_incognito
                : R.color.tab_title_text));
    }

    public Bitmap create(Context context, String title, Bitmap favicon) {
        Resources res = context.getResources();
        // Both sides are clamped to at least 1 because Bitmap.createBitmap rejects a zero or
        // negative width or height.
        int height = Math.max(1, res.getDimensionPixelSize(R.dimen.tab_title_height));
        int width = Math.max(1, res.getDisplayMetrics().widthPixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mBackgroundColor);

        // The favicon fills a square inset by a quarter of the height; the text follows it.
        int padding = height / 4;
        int left = padding;
        if (favicon != null) {
            // Worked example: a height of 48 gives padding 12, a 24-pixel favicon in the square
            // from (12,12) to (36,36), and text starting at left 48.
            int size = height - 2 * padding;
            canvas.drawBitmap(favicon, null, new Rect(left, padding, left + size, padding + size),
                    null);
            left += size + padding;
        }
        mTextPaint.setTextSize(height / 2.0f);
        // Text size is half the bar height. A null title becomes empty. The available width is
        // clamped at 0, so a very narrow screen ellipsizes the whole title instead of passing a
        // negative width.
        CharSequence text = TextUtils.ellipsize(title == null ? "" : title, mTextPaint,
                Math.max(0, width - left - padding), TextUtils.TruncateAt.END);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Ascent is negative, so this centres the glyph box: with height 48, ascent -22 and
        // descent 6, the baseline is (48 + 22 - 6) / 2 = 32.
        float baseline = (height - metrics.ascent - metrics.descent) / 2.0f;
        canvas.drawText(text, 0, text.length(), left, baseline, mTextPaint);
        return bitmap;
    }
}
