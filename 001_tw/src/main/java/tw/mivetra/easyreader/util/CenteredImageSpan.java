/*
 * Draws an inline image span vertically centred on the text line's font box rather than sitting on
 * the baseline, while reporting the paint's own font metrics so the image never enlarges the line.
 */
package tw.mivetra.easyreader.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan
{

    private WeakReference<Drawable> drawableRef;

    public CenteredImageSpan(Drawable b) {
        super(b);
    }


    /**
     * The drawable is held weakly and fetched again from ImageSpan.getDrawable only after it has
     * been collected, so draw and getSize normally share one instance.
     */
    private Drawable loadDrawable() {
        Drawable d = null;
        if (drawableRef != null) {
            d = drawableRef.get();
        }
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }
        return d;
    }

    //the number of pixels up or down to shift
    // the image + (down) - (up)
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        Drawable b = loadDrawable();
        canvas.save();

        // Starts with the image's bottom on the line bottom, then lifts it by half the font box
        // minus half the image, e.g. bottom 100, bounds bottom 40, height 40, font top -50 and
        // bottom 10 give 60 - (30 - 20) = 50.
        int transY = bottom - b.getBounds().bottom;
        int h = b.getIntrinsicHeight() / 2;
        int fontTop = paint.getFontMetricsInt().top;
        int fontBottom = paint.getFontMetricsInt().bottom;
        int ab = (fontBottom - fontTop) / 2 - h;
        transY -= ab;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }


    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm)
    {
        Drawable d = loadDrawable();
        Rect rect = d.getBounds();

        // Line metrics are copied from the paint, not the image, so a tall image overflows the
        // line instead of stretching it.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        // Width is the bounds' right edge, so the drawable's bounds must be set beforehand; unset
        // bounds give zero width.
        return rect.right;
    }
}
