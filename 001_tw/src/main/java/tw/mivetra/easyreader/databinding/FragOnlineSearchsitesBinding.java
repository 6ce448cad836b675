/*
 * Abstract binding for an online site-search screen: it keeps the title text, progress bar, list
 * and SearchView from the layout as final fields, plus the bound OnlineSitesViewModel and
 * OnlineSitesAdapter. Concrete subclasses implement the two setters, which store a value and
 * schedule a rebind; only the adapter can be read back here.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.ui.sites.OnlineSitesAdapter;
import tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel;

public abstract class FragOnlineSearchsitesBinding extends ViewDataBinding {

    public final TextView titleView;
    public final ContentLoadingProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final SearchView searchView;

    /**
     * Held only for subclasses; there is no getter for the view model in this type.
     */
    protected OnlineSitesViewModel viewModel;

    protected OnlineSitesAdapter adapter;

    /**
     * _localFieldCount goes to ViewDataBinding as the number of observable fields the subclass may
     * register; FragOnlineSearchsitesBindingImpl passes 3.
     */
    protected FragOnlineSearchsitesBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView titleView
        , ContentLoadingProgressBar progressBar
        , RecyclerView recyclerView
        , SearchView searchView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.searchView = searchView;
    }
    public abstract void setViewModel(OnlineSitesViewModel viewModel);

    public OnlineSitesAdapter getAdapter() {
        return adapter;
    }

    public abstract void setAdapter(OnlineSitesAdapter adapter);

}
