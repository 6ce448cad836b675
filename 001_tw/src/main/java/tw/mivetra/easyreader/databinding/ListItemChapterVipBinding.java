/*
 * Declares typed view references for the chapter list row layout and the methods that inflate it.
 * A concrete subclass fills the five fields from the inflated views, and callers get an instance
 * through inflate rather than a constructor.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class ListItemChapterVipBinding extends ViewDataBinding {
    public final View cached;

    public final ImageView checked;

    public final ImageView moreOptions;

    public final View readed;

    public final TextView title;

    protected ListItemChapterVipBinding(Object _bindingComponent, View _root,
            int _localFieldCount, View cached, ImageView checked, ImageView moreOptions,
            View readed, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cached = cached;
        this.checked = checked;
        this.moreOptions = moreOptions;
        this.readed = readed;
        this.title = title;
    }

    /**
     * Delegates with DataBindingUtil's default component, so the result is the same as calling the
     * four-argument overload with that component.
     */
    public static ListItemChapterVipBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemChapterVipBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot, Object component) {
        // inflateInternal inflates R.layout.list_item_chapter_vip and returns the binding the data
        // binding library maps to that layout, typed through its generic return.
        return ViewDataBinding.inflateInternal(inflater, R.layout.list_item_chapter_vip, root, attachToRoot, component);
    }
}
