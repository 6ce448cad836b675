/*
 * Shared base for the site list screens. It connects a SitesViewModel, whose search and
 * favourites-only flags come from the arguments and isFavOnly, to a SitesAdapter, and turns the
 * view model's events into UI actions. Site click events open SiteActivity, add events start a
 * search over the chosen sites, and remove events start the test service. Confirm events show a
 * dialog, and selection state switches the action mode on and off, with its items routed back to
 * the view model. Subclasses add their own observers through bindViewModelEvents, which runs after
 * the shared ones.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.databinding.FragSitesBinding;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.service.TestService;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.NovelSiteSearchActivity;
import tw.mivetra.easyreader.ui.RecyclerViewFragment;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public abstract class SitesBaseFrag extends RecyclerViewFragment<SitesAdapter> implements MySearchable {

    private FragSitesBinding binding;

    @Override
    protected void createAdapter() {
        adapter = new SitesAdapter(getViewModel());
    }

    @Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
    protected void refreshData() {
        SitesViewModel vm = getViewModel();
        // Refreshing only clears the current selection.
        vm.clearSelection();
    }

    @SuppressWarnings("unchecked")
    protected final SitesViewModel getViewModel() {
        // A new object is built on each call, but the provider returns the instance stored for
        // this fragment, so adapter, binding, observers and menu handlers all use one view model.
        // The flags passed here only matter when no instance is stored yet.
        SitesViewModel vm = new SitesViewModel(getActivity(),isSearch(),isFavOnly());
        return ViewModelProviders.of(this,new ViewModelProviderFactory(vm)).get(SitesViewModel.class);
    }

    protected boolean isFavOnly() {
        return false;
    }

    final boolean isSearch() {
        Bundle b = getArguments();
        // Without arguments the fragment is treated as the normal, non-search list.
        if(b==null) return false;
        return b.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH",false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are registered here, after the view exists, because they are tied to
        // getViewLifecycleOwner.
        observeViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.bind(view);
        binding.setViewModel(getViewModel());
        // In search mode the fragment adds no options menu items.
        setHasOptionsMenu(!isSearch());
        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search) {
            getViewModel().requestAddAll();
            return true;
        }

        // Items not handled here return false; SitesFavFrag handles its own items before falling
        // back to this method.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_sites;
    }

    final void observeViewModel() {
        final SitesViewModel viewModel = getViewModel();

        viewModel.getSnackbar().observe(getViewLifecycleOwner(),(SnackbarMessage.SnackbarObserver) s -> UiUtils.showSnackbar(getView(), s));

        viewModel.getResults().observe(getViewLifecycleOwner(), result -> {
            // A null result empties the list; otherwise its data becomes the new site list and is
            // diffed in.
            if(result == null) {
                adapter.clearItems();
                return;
            }

            adapter.updateSites((List<NovelSite>) result.data);
        });

        viewModel.getHasSelection().observe(getViewLifecycleOwner(), hasSelection -> {
            if (hasSelection) {
                startSelectionMode();
            } else {
                finishSelectionMode();
            }
        });

        viewModel.getSelectedCount().observe(getViewLifecycleOwner(), this::updateSelectedCount);

        viewModel.getSiteClickEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) return;
            Intent intent = new Intent(getContext(), SiteActivity.class);
            intent.putExtra("tw.mivetra.easyreader.SITE", event.host);
            intent.putExtra("tw.mivetra.easyreader.SITE_FILE", event.file);
            startActivity(intent);
        });

        viewModel.getErrorEvent().observe(getViewLifecycleOwner(), errorMsg -> {
            UiUtils.showToast(getContext(), errorMsg);
        });

        viewModel.getConfirmEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) return;
            ConfirmDialogNew.newInstance(event.message, event.requestCode).show(getFragmentManager());
        });

        viewModel.getAddSitesEvent().observe(getViewLifecycleOwner(), list -> {
            if(list == null) return;

            int size = list.size();
            if(size==0) return;

            // The three lists are filled in step, so index i in each one refers to the same site.
            ArrayList<String> hosts = new ArrayList<>(size);
            ArrayList<String> urls = new ArrayList<>(size);
            ArrayList<String> files = new ArrayList<>(size);
            for (int i=0;i<size;i++) {
                NovelSite s = list.get(i);
                // this site is never searched
                if(s.host.equalsIgnoreCase("18x")) {
                    continue;
                }
                hosts.add(s.host);
                urls.add(s.url);
                files.add(s.file);
            }

            // If every site was skipped, nothing is started.
            if (hosts.isEmpty()) return;

            startSearch(hosts, urls, files);
        });

        viewModel.getRemoveSitesEvent().observe(getViewLifecycleOwner(), list -> {
            if (list == null) return;

            int size = list.size();
            if (size == 0) return;

            ArrayList<String> hosts = new ArrayList<>(size);
            ArrayList<String> files = new ArrayList<>(size);
            for (NovelSite s : list) {
                if (s.host.equalsIgnoreCase("18x")) {
                    continue;
                }
                hosts.add(s.host);
                files.add(s.file);
            }

            if (hosts.isEmpty()) return;

            // As in the add handler, hosts and files stay index-aligned.
            TestService.startTest(getContext(), hosts, files);
        });

        bindViewModelEvents(viewModel);
    }

    @Override
    protected boolean createActionMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_sites, menu);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Here the search item acts on the selected sites, whereas the same id in the options menu
        // requests all of them.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getViewModel().requestAddSelected();
                return true;
            case R.id.menu_test:
                getViewModel().requestRemoveSelected();
                return true;
            case R.id.menu_select_all:
                getViewModel().selectAllSites();
                return true;
            case R.id.menu_inverse_select:
                getViewModel().invertSelection();
                return true;
            case R.id.menu_new:
                getViewModel().addSelectedSites();
                return true;
            case R.id.menu_remove:
                // This passes false; SitesFavFrag calls removeSelected(true) once a confirm result
                // with its request code arrives.
                getViewModel().removeSelected(false);
                return true;
            default:
                break;
        }

        return super.onActionItemClicked(mode, item);
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The test item is only visible while plugin test mode is on.
        UiUtils.setMenuItemVisible(menu, R.id.menu_test, PrefsHelper.getInstance(getContext()).pluginsTest());
        return true;
    }

    @Override
    public void onSearch(String s, boolean submit) {
        // Submits are ignored; only typed text is passed on, and the view model debounces it.
        if(submit) return;
        getViewModel().debounceQuery(s);
    }

    private void startSearch(ArrayList<String> hosts, ArrayList<String> urls, ArrayList<String> files) {
        if(hosts.isEmpty()) return;
        Intent intent = new Intent(getContext(), NovelSiteSearchActivity.class);
        // One site opens the search for that site with its URL and file. Several sites set the
        // search-all flag and pass the host and file lists.
        if(hosts.size() == 1) {
            intent.putExtra("tw.mivetra.easyreader.SITE", hosts.get(0));
            intent.putExtra("tw.mivetra.easyreader.URL", urls.get(0));
            intent.putExtra("tw.mivetra.easyreader.EXTRA_FILE", files.get(0));
        } else {
            intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", true);
            intent.putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_SITES", hosts);
            intent.putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_FILES", files);
        }

        startActivity(intent);
    }

    /**
     * Called at the end of observeViewModel with the same view model, so subclasses can register
     * their own observers.
     */
    protected abstract void bindViewModelEvents(SitesViewModel vm);
}
