/*
 * Abstract base for a screen binding with a toolbar: it keeps the toolbar view and the title and
 * subtitle strings that the generated subclass copies into that toolbar.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ActBasicWAdBinding extends ViewDataBinding {

    public final Toolbar toolbar;

    protected String subtitle;

    protected String title;

    protected ActBasicWAdBinding(Object _bindingComponent, View _root, int _localFieldCount,
        View adPanel, FrameLayout fragmentContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }
}
