/*
 * Abstract binding for a bookmark screen: it holds the four views found in the layout (title text,
 * empty-state text, progress bar and list) as final fields, plus the two bound variables, a
 * BookmarksViewModel and a BookmarkAdapter. Subclasses implement the setters that store these
 * values and schedule a rebind; only the adapter can be read back here.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.ui.bookmarks.BookmarkAdapter;
import tw.mivetra.easyreader.ui.bookmarks.BookmarksViewModel;

public abstract class FragBookmarkBinding extends ViewDataBinding {

    public final TextView titleView;
    public final TextView emptyView;
    public final ContentLoadingProgressBar progressBar;
    public final RecyclerView recyclerView;

    /**
     * Held only for subclasses; there is no getter for the view model in this type.
     */
    protected BookmarksViewModel viewModel;

    protected BookmarkAdapter adapter;

    /**
     * _localFieldCount is handed to ViewDataBinding as the number of observable fields the
     * subclass may register; FragBookmarkBindingImpl passes 3.
     */
    protected FragBookmarkBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView titleView
        , TextView emptyView
        , ContentLoadingProgressBar progressBar
        , RecyclerView recyclerView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.emptyView = emptyView;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }
    public abstract void setViewModel(BookmarksViewModel viewModel);

    public BookmarkAdapter getAdapter() {
        return adapter;
    }

    public abstract void setAdapter(BookmarkAdapter adapter);

}
