/*
 * An ImageSpan that moves its drawable vertically relative to the paint's font metrics and gives
 * the layout the text's metrics, so the image does not change the line height. getSize and draw
 * both use the drawable from getCachedDrawable, which calls getDrawable() again only when the weak
 * reference is empty or has been cleared.
 */
package tw.mivetra.easyreader.provider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * A span which aligns a {@link Drawable} vertically in the centre of the current line.
 */
public class CenteredImageSpan extends ImageSpan {

    /**
     * A weak reference used to cache the drawable retrieved via {@link #getDrawable()}.
     */
    private WeakReference<Drawable> cachedDrawable;

    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    private Drawable getCachedDrawable() {
        Drawable d = null;

        if (cachedDrawable != null) {
            d = cachedDrawable.get();
        }

        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<>(d);
        }

        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getCachedDrawable();
        // save and restore undo the translate, so text drawn after the span keeps the canvas's
        // original origin.
        canvas.save();

        int transY;

        // halfFontHeight holds half the drawable's intrinsic height, and fontAnchorY holds half
        // the font's top-to-bottom height. Example: line bottom 100, drawable bounds bottom 20,
        // intrinsic height 20, metrics top -30 and bottom 10 give anchor 20, half 10 and transY
        // 100-20-(20-10)=70, so the image spans 70..90.
        int halfFontHeight = d.getIntrinsicHeight() / 2;
        int descentLineY = paint.getFontMetricsInt().top;
        int ascentLineY = paint.getFontMetricsInt().bottom;
        int fontAnchorY = (ascentLineY - descentLineY) / 2;
        transY = bottom - d.getBounds().bottom - (fontAnchorY - halfFontHeight);

        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        // fm is null when the caller only needs the width; otherwise the paint's metrics are
        // copied in, so the line height follows the text rather than the image.
        if (fm != null) {
            FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;

            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }


        // The width is the right edge of the bounds, so the bounds must be set before layout; with
        // a left bound of 0, this is the drawable's width.
        return rect.right;
    }

}
