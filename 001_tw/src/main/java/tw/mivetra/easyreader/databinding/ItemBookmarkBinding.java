/*
 * Declares the views and variables of one bookmark list row: an icon plus title, description and
 * timestamp text, along with the bookmark data, the BookmarksFragVM view model, and a title text
 * and style. The setters are abstract so the implementation can record which inputs changed before
 * rebinding. The inflate overloads create the row from the item_bookmark layout, using the default
 * binding component when none is given.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM;

public abstract class ItemBookmarkBinding extends ViewDataBinding {
    /**
     * Variables are protected so the implementation's setters and binding pass can read them. Any
     * of the four may be null.
     */
    @Nullable
    protected BookmarkData mBookmark;
    @Nullable
    protected BookmarksFragVM mViewModel;
    @Nullable
    protected String mTitleText;
    @Nullable
    protected Integer mTitleStyle;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView description;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView timestamp;

    protected ItemBookmarkBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView icon, TextView description, TextView title, TextView timestamp) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.description = description;
        this.title = title;
        this.timestamp = timestamp;
    }

    public abstract void setBookmark(@Nullable BookmarkData bookmark);

    public abstract void setTitleStyle(@Nullable Integer titleStyle);

    public abstract void setTitleText(@Nullable String titleText);

    public abstract void setViewModel(@Nullable BookmarksFragVM viewModel);

    @NonNull
    public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object bindingComponent) {
        // inflateInternal inflates item_bookmark and returns the binding it creates. attachToRoot
        // decides whether the row is added to root right away.
        return (ItemBookmarkBinding)ViewDataBinding.inflateInternal(inflater, tw.mivetra.easyreader.R.layout.item_bookmark, root, attachToRoot, bindingComponent);
    }
}
