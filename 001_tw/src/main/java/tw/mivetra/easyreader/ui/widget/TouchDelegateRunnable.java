package tw.mivetra.easyreader.ui.widget;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Lets a small view take the touches of a larger area: the whole of the given area view, or when
 * none is given, the view's parent. Run it (or post it) after layout, when the sizes are known.
 */
public class TouchDelegateRunnable implements Runnable {

    private final View view;
    private final View area;

    public TouchDelegateRunnable(View view) {
        this(view, null);
    }

    public TouchDelegateRunnable(View view, View area) {
        this.view = view;
        this.area = area;
    }

    @Override
    public void run() {
        View parent = area != null ? area : (View) view.getParent();
        if (parent == null) {
            return;
        }
        Rect rect = new Rect(0, 0, parent.getWidth(), parent.getHeight());
        parent.setTouchDelegate(new TouchDelegate(rect, view));
    }

    /**
     * Posts this to the view, so it runs after the coming layout.
     */
    public void apply() {
        view.post(this);
    }
}
