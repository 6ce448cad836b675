package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import tw.mivetra.easyreader.ui.novel.OnWebSearchListener;

/**
 * The search field of the reading screens. Back, while the keyboard is up, closes the search
 * (onSearchStateChanged(true)); taking the focus again asks to search the text again
 * (onSearchStateChanged(false)).
 */
public class SearchEditText extends AppCompatEditText {

    private OnWebSearchListener onWebSearchListener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnWebSearchListener(OnWebSearchListener listener) {
        this.onWebSearchListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onWebSearchListener != null) {
            onWebSearchListener.onSearchStateChanged(true);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && onWebSearchListener != null) {
            onWebSearchListener.onSearchStateChanged(false);
        }
    }
}
