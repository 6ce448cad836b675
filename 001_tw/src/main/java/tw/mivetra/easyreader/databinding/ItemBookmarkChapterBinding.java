/*
 * Declares a chapter bookmark row with a title text view and an icon. It has the same four
 * nullable variables as the plain bookmark row: the bookmark, the BookmarksFragVM view model, and
 * a title text and style. The abstract setters let the implementation track changes. The inflate
 * overloads build the row from item_bookmark_chapter and fall back to the default binding
 * component.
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

public abstract class ItemBookmarkChapterBinding extends ViewDataBinding {
    @Nullable
    protected BookmarkData mBookmark;
    @Nullable
    protected BookmarksFragVM mViewModel;
    @Nullable
    protected String mTitleText;
    @Nullable
    protected Integer mTitleStyle;
    @NonNull
    public final TextView title;
    @NonNull
    public final ImageView icon;

    /**
     * Only two views are held. The title is passed before the icon, matching the order in which
     * the implementation casts its slots.
     */
    protected ItemBookmarkChapterBinding(Object _bindingComponent, View _root,
            int _localFieldCount, TextView title, ImageView icon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.title = title;
        this.icon = icon;
    }

    public abstract void setBookmark(@Nullable BookmarkData bookmark);

    public abstract void setTitleStyle(@Nullable Integer titleStyle);

    public abstract void setTitleText(@Nullable String titleText);

    public abstract void setViewModel(@Nullable BookmarksFragVM viewModel);

    @NonNull
    public static ItemBookmarkChapterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemBookmarkChapterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object bindingComponent) {
        // inflateInternal creates the binding from the item_bookmark_chapter resource id, and the
        // result is cast to this type.
        return (ItemBookmarkChapterBinding)ViewDataBinding.inflateInternal(inflater, tw.mivetra.easyreader.R.layout.item_bookmark_chapter, root, attachToRoot, bindingComponent);
    }
}
