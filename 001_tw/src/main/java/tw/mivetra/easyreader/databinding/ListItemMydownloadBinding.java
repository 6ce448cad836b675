/*
 * Declares the download-list row's view references, a view-model slot and the methods that inflate
 * list_item_mydownload. The concrete subclass decides how setViewModel stores the model, while
 * getViewModel reads mViewModel back.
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
import tw.mivetra.easyreader.ui.mynovels.dowload.MyDownloadFragViewModel;

public abstract class ListItemMydownloadBinding extends ViewDataBinding {
    public final ImageView cover;

    public final TextView siteName;

    public final TextView subtitle;

    public final TextView title;

    /**
     * Written by the subclass's setViewModel and null until then.
     */
    protected MyDownloadFragViewModel mViewModel;

    protected ListItemMydownloadBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView cover, TextView siteName, TextView subtitle, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cover = cover;
        this.siteName = siteName;
        this.subtitle = subtitle;
        this.title = title;
    }

    public abstract void setViewModel(MyDownloadFragViewModel viewModel);

    public MyDownloadFragViewModel getViewModel() {
        return mViewModel;
    }

    public static ListItemMydownloadBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemMydownloadBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot, Object component) {
        // inflateInternal inflates the layout and returns the binding the data binding library
        // maps to it, typed through its generic return.
        return ViewDataBinding.inflateInternal(inflater, R.layout.list_item_mydownload, root, attachToRoot, component);
    }
}
