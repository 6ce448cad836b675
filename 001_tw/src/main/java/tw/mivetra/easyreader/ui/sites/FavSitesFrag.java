/*
 * Shows the user's favourite sites from FavSitesVM, with an options menu to add a site or search
 * novels and an action mode for removing or testing selected sites. Removal goes through a round
 * trip: the remove action asks the view model to build a confirmation Bundle. The Bundle arrives
 * through `getConfirmEvent` and is shown as a ConfirmDialog, and a positive result carrying
 * `EVENT_REMOVE` comes back on the event bus to `BusEventListener`, which calls `removeSelected`.
 * The list itself is fed to the adapter from `getSitesLive`.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragFavSitesBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * Sites
 *
 */
public class FavSitesFrag extends BaseSitesFrag<FavSitesAdapter, FavSitesVM, FragFavSitesBinding> {

    /**
     * Tags the remove confirmation; FavSitesVM builds its dialog with this tag, and the bus
     * listener matches it to ignore other dialogs' results.
     */
    public static final String EVENT_REMOVE = FavSitesFrag.class.getSimpleName() + "EV_REMOVE";

    /**
     * One instance is kept so that the same object is handed to the bus observer for the view's
     * lifetime.
     */
    private final BusEventListener busEventListener = new BusEventListener();

    private class BusEventListener {
        @Subscribe
        public void onEvent(ConfirmDialog.Result r) {
            // Acts only on this fragment's remove dialog and only when the positive button was
            // chosen.
            if (EVENT_REMOVE.equals(r.getEvent()) && r.isPositive()) {
                getViewModel().removeSelected();
            }
        }
    }

    /**
     * The search flag is stored in the arguments, which `createViewModel` hands whole to
     * FavSitesVM.
     */
    public static FavSitesFrag newInstance(boolean search) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", search);

        FavSitesFrag frag = new FavSitesFrag();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_remove) {
            getViewModel().confirmRemove();
            return true;
        }
        return super.onOtherActionItemClicked(mode, item);
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_sites, menu);
        // The remove item is forced visible whenever this action mode is set up.
        menu.findItem(R.id.menu_remove).setVisible(true);
        return true;
    }

    @Override
    protected void showFilterDialog() {
        // In this fragment the filter action opens SearchActivity instead of a dialog.
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_SEARCH_FRAGMENT", 7);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_fav_sites;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_my_sites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new) {
            // add site
            startSitesActivity();
            return true;
        } else if (itemId == R.id.menu_search) {
            startActivity(SearchNovelsActivity.newIntent(getContext(), null, null, false));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        // The test item is shown only when the plugins-test preference is on; it is rechecked each
        // time the action mode is prepared.
        menu.findItem(R.id.menu_test).setVisible(ph.isPluginsTest());
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onLoadMoreHook();

        Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
        // Attaches the bus listener through a BusEventObserver keyed on ON_RESUME of the view
        // lifecycle; confirmation results reach `removeSelected` only through it.
        lifecycle.addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, busEventListener));
    }

    @Override
    protected void onBindingCreated(FragFavSitesBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());
        binding.addButton.setOnClickListener(this::onAddClick);
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();
        scheduleReadyState();
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // The first `getSitesLive` call builds the list source and, outside search mode, starts
        // the initial reload.
        getViewModel().getSitesLive().observe(getViewLifecycleOwner(), this::updateAdapter);
        // A null Bundle is ignored by `showConfirmDialog`.
        getViewModel().getConfirmEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
    }

    @Override
    protected FavSitesVM createViewModel() {
        // The view model receives the main and the cache database instances, plus the fragment
        // arguments that carry the search flag.
        return new FavSitesVM(requireActivity().getApplication(),
                requireArguments(),
                MyDatabase.getInstance(requireContext()),
                MyDatabase.getCacheInstance(requireContext()),
                SyncHelper.getInstance(getContext()),
                PrefsHelper.getInstance(requireContext()),
                PluginsHelper.getInstance(requireContext()));
    }

    @Override
    protected FavSitesAdapter createAdapter() {
        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        final int size = ph.getListMenuTextSize();
        // Both sizes come from the list-menu text size preference; the first is used for the URL
        // text and the second for the title text.
        return new FavSitesAdapter(getViewModel(), UiUtils.getEdgeWidth18(size), UiUtils.getTailWidth12(size), getViewLifecycleOwner());
    }

    private void onAddClick(View v) {
        startSitesActivity();
    }

    private void updateAdapter(List<FavSite> sites) {
        getAdapter().setItems(sites);
    }

    private void showConfirmDialog(Bundle b) {
        if (b != null) {
            // Shown through the parent fragment manager.
            ConfirmDialog.newInstance(b).showWithTag(getParentFragmentManager());
        }
    }

    private void startSitesActivity() {
        startActivity(SitesActivity.newIntent(getContext()));
    }

}
