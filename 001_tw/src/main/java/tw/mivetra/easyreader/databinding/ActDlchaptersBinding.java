/*
 * Abstract base for a toolbar-only screen binding: it keeps the toolbar and the title and subtitle
 * strings that the generated subclass renders into it.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ActDlchaptersBinding extends ViewDataBinding {

    public final Toolbar toolbar;

    protected String subtitle;

    protected String title;

    protected ActDlchaptersBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout fragmentContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }
}
