/*
 * Abstract base for a fragment binding that exposes the action button, status text, panel,
 * progress bar and swipe layout as public fields, and holds the SitesViewModel they are bound to.
 * The generated subclass implements setViewModel() to store the model and schedule a pass that
 * registers its observables and maps them onto these views.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.ui.sites.SitesViewModel;

public abstract class FragSitesBinding extends ViewDataBinding {

    public final android.widget.Button actionButton;

    public final android.widget.TextView statusText;

    public final android.widget.LinearLayout panel;

    public final androidx.core.widget.ContentLoadingProgressBar progressBar;

    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh;

    /**
     * Read by the subclass at each binding pass; null means every bound view takes its default
     * state.
     */
    protected SitesViewModel viewModel;

    protected FragSitesBinding(Object _bindingComponent, View _root, int _localFieldCount,
        Button actionButton, TextView statusText, LinearLayout panel, ContentLoadingProgressBar progressBar, RecyclerView recyclerView,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.statusText = statusText;
        this.panel = panel;
        this.progressBar = progressBar;
        this.swipeRefresh = swipeRefresh;
    }

    public abstract void setViewModel(SitesViewModel viewModel);
}
