/*
 * Base fragment for site lists that routes view-model outputs to screens and services. It opens a
 * site, opens the novel search, shows the test-type choice dialog and starts TestService. The test
 * flow is a round trip: the action-mode menu asks the view model to show a choice dialog, the view
 * model emits a Bundle that this fragment turns into a ChoiceDialog, and the dialog's result comes
 * back over the event bus. That result is matched by event name and handed to emitSitesList. The
 * browse and search site lists the fragment observes then start a full or a quick test.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.service.TestService;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public abstract class BaseSitesFrag<A extends BaseRecyclerAdapter<?,?>, T extends BaseSitesVM<?>, V extends ViewDataBinding>
        extends ActionModeFragment<A,T,V>
        implements MySearchable {

    /**
     * Dialog results whose event name differs from this string are ignored by the bus listener.
     */
    public static final String selectTestTypeEvent = BaseSitesFrag.class.getSimpleName() + "EV_SELECT_TEST_TYPE";

    /**
     * The single listener instance is registered and unregistered by the BusEventObserver created
     * in onViewCreated.
     */
    private final BusEventListener busListener = new BusEventListener();

    private class BusEventListener {
        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (selectTestTypeEvent.equals(result.getEvent())) {
                final T vm = getViewModel();
                vm.emitSitesList(result.getChoice());
            }
        }
    }

    @Override
    protected boolean onOtherActionItemClicked(final ActionMode mode, final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_search) {
            getViewModel().runSearchInBackground();
            return true;
        }
        if (id == R.id.menu_test) {
            final T vm = getViewModel();
            // The option labels come from a resource array; the view model builds the dialog's
            // Bundle from them.
            String[] items = getResources().getStringArray(R.array.pref_app_test_options);
            vm.showChoiceDialog(items);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final T vm = getViewModel();
        // The options menu, with its filter item, is shown only outside search mode.
        setHasOptionsMenu(!vm.isSearchMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_filter) {
            showFilterDialog();
            return true;
        }
        // Returning false lets other handlers process menu items this fragment does not know.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer is attached to the view lifecycle, not the fragment's, so bus registration
        // follows the view and is tied to ON_RESUME.
        final BusEventObserver busEventObserver = new BusEventObserver(Lifecycle.Event.ON_RESUME, busListener);
        getViewLifecycleOwner().getLifecycle().addObserver(busEventObserver);
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        final T vm = getViewModel();
        vm.getSiteSelected().observe(getViewLifecycleOwner(), site -> {
            openSite(site);
        });
        vm.getChoiceDialog().observe(getViewLifecycleOwner(), msgs -> {
            showTestTypeDialog(msgs);
        });
        vm.getBrowseSites().observe(getViewLifecycleOwner(), bundles -> {
            startFullTest(bundles);
        });
        vm.getSearchSites().observe(getViewLifecycleOwner(), bundles -> {
            startQuickTest(bundles);
        });
        vm.getSearchTarget().observe(getViewLifecycleOwner(), site -> {
            openSearch(site);
        });

    }

    private void openSite(GenericSite site) {
        // A null site is ignored rather than starting SiteActivity without a host.
        if (site != null) {
            final Intent intent = SiteActivity.newIntent(getContext(), site.host, site.file);
            startActivity(intent);
        }
    }

    private void showTestTypeDialog(Bundle bundle) {
        if (bundle != null) {
            ChoiceDialog.newInstance(bundle).showWithTag(getParentFragmentManager());
        }
    }

    /**
     * startQuickTest and startFullTest differ only in the mode passed to TestService: 0 here and 1
     * in startFullTest. The hosts and files lists stay index-aligned.
     */
    private void startQuickTest(List<GenericSite> sites) {
        if (sites != null && !sites.isEmpty()) {
            final List<String> hosts = new ArrayList<>(sites.size());
            final List<String> files = new ArrayList<>(sites.size());

            for (GenericSite site : sites) {
                // Hosts equal to "18x", ignoring case, are left out. If every site is left out, no
                // test starts.
                if (site.host.equalsIgnoreCase("18x")) {
                    continue;
                }
                hosts.add(site.host);
                files.add(site.file);
            }

            if (hosts.isEmpty()) {
                return;
            }

            TestService.start(getContext(), 0, hosts, files);
        }
    }

    private void startFullTest(List<GenericSite> sites) {
        if (sites != null && !sites.isEmpty()) {
            final int size = sites.size();
            final List<String> hosts = new ArrayList<>(size);
            final List<String> files = new ArrayList<>(size);

            for (GenericSite site : sites) {
                if (site.host.equalsIgnoreCase("18x")) {
                    continue;
                }
                hosts.add(site.host);
                files.add(site.file);
            }

            if (hosts.isEmpty()) {
                return;
            }

            TestService.start(getContext(), 1, hosts, files);
        }
    }

    private void openSearch(GenericSite site) {
        final Intent intent;
        // A null site opens the general search; otherwise the search is scoped to that site's
        // host.
        if (site == null) {
            intent = SearchNovelsActivity.newIntent(getContext());
        } else {
            intent = SearchNovelsActivity.newIntentForSite(getContext(), site.host, null, null);
        }
        startActivity(intent);
    }

    abstract protected void showFilterDialog();

    @Override
    public void search(String keyword, boolean submitted) {
        // submitted: 不需要動作
        if (!submitted) {
            getViewModel().setSelectedHost(keyword);
        }
    }

}
