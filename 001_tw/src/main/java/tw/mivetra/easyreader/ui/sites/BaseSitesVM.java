/*
 * Backs a list of sites shared by the browse and search screens, with multi-selection inherited
 * from ActionModeViewModel. A click either toggles the site's selection in action mode or emits it
 * as the site to open. Selected sites leave the view model in two ways: as a copied list on the
 * browse or search event, or through prepareSearch, which runs on the app executor and yields one
 * search target. Every outward signal is a SingleLiveEvent that the fragment observes, and the
 * selection is cleared as soon as it has been handed off.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.SearchSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

// share between browse / search
public abstract class BaseSitesVM<T extends GenericSite> extends ActionModeViewModel<T> {
	protected final MyDatabase database;
	protected final MyDatabase searchDatabase;
	protected final PluginsHelper pluginsHelper;
	protected final PrefsHelper prefsHelper;
	/**
	 * Assigned by subclasses, not here; getItems reads its current value, so it must be set before
	 * selection code calls getItems.
	 */
	protected MediatorLiveData<List<T>> sitesLiveData;
	// currently selected host
	private final MutableLiveData selectedHostLiveData;

	// choice dialog & it's choice
	private final SingleLiveEvent choiceDialogEvent;
	private final SingleLiveEvent siteSelectedEvent;
	private final SingleLiveEvent searchSitesEvent;
	private final SingleLiveEvent browseSitesEvent;
	private final SingleLiveEvent searchTargetEvent;

	/**
	 * Read once from the arguments; it is false when the extra is absent.
	 */
	private final boolean searchMode;

	public BaseSitesVM(Application application, Bundle args, MyDatabase database, MyDatabase searchDatabase, PrefsHelper prefsHelper, PluginsHelper pluginsHelper) {
		super(application);
		selectedHostLiveData = new MutableLiveData<>(null);
		choiceDialogEvent = new SingleLiveEvent();
		siteSelectedEvent = new SingleLiveEvent();
		searchSitesEvent = new SingleLiveEvent();
		browseSitesEvent = new SingleLiveEvent();
		searchTargetEvent = new SingleLiveEvent();

		this.database = database;
		this.searchDatabase = searchDatabase;
		this.pluginsHelper = pluginsHelper;
		this.prefsHelper = prefsHelper;
		this.searchMode = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", false);
	}

	/**
	 * save the sites to search into database & tell fragment which search to go
	 */
	private void prepareSearch(List<T> sitesToSearch) {
		// one site (use it) or more
		List<SearchSite> sites = new ArrayList<>(sitesToSearch.size());

		// Ends up as the single search target: the only site in the single-site case, or the last
		// searchable site found by the loop.
		T site1st = null;

		// A single site keeps its own checks: an unsupported host returns without any message,
		// while a host without search shows one.
		if (sitesToSearch.size() == 1) {
			T site = sitesToSearch.get(0);
			site1st = site;
			if (!pluginsHelper.isSupported(site.host)) {
				return;
			}
			// Host "18x" counts as having no search even if the plugin says otherwise.
			if ("18x".equals(site.host) || !pluginsHelper.isSearchSupported(site.host)) {
				showMessage(R.string.msg_no_search_function);
				return;
			}
		} else {
			// Only supported, searchable, non-"18x" hosts are copied into SearchSite rows; the
			// rest are skipped without a message.
			for (T site : sitesToSearch) {
				if (site.host.equals("18x")) {
					continue;
				}
				if (pluginsHelper.isSupported(site.host)) {
					if (pluginsHelper.isSearchSupported(site.host)) {
						SearchSite ss = new SearchSite();
						ss.host = site.host;
						ss.file = site.file;
						ss.name = site.name;
						ss.url = site.url;
						sites.add(ss);
						site1st = site;
					}
				}
			}
			// Also reached for an empty selection, since size 0 falls into this branch and the
			// loop adds nothing.
			if (sites.isEmpty()) {
				showMessage(R.string.msg_no_sites_to_search);
				return;
			}
		}


		// For example, selecting three sites of which one is searchable leaves sites at size 1, so
		// that site is posted directly; two searchable sites are written to the search database
		// and null is posted. postValue is used because this runs on the executor thread.
		if (sites.size() <= 1) {
			searchTargetEvent.postValue(site1st);
		} else {
			// insert into database first
			searchDatabase.getSearchDao().replaceAll(sites);
			searchTargetEvent.postValue(null);
		}
	}


	/* click on a item*/
	public final void handleSiteClick(T site) {
		// In action mode a click only changes the selection and never opens the site.
		if (isActionMode()) {
			toggleSelection(site);
		} else {
			openSite(site);
		}
	}

	protected final void openSite(T site) {
		if (!pluginsHelper.isSupported(site.host)) {
			// cannot open it
			return;
		}
		// setValue needs the main thread, so this is only reached from UI callbacks.
		siteSelectedEvent.setValue(site);
	}

	final void emitSitesList(int type /*0:search / 1: browser*/) {
		// Copied before clearSelection so that the emitted list is not affected by the clear.
		// Types other than 0 and 1 emit nothing but still clear the selection.
		List<T> copy = new ArrayList<>(getSelectedItems());
		switch (type) {
			case 0:
				searchSitesEvent.setValue(copy);
				break;
			case 1:
				browseSitesEvent.setValue(copy);
				break;
		}
		clearSelection();
	}

	final void runSearchInBackground() {
		final List<T> copy = getSelectedItems();
		clearSelection();
		// prepareSearch runs off the main thread; the selection has already been cleared by then.
		NovelApp.getExecutor().execute(() -> prepareSearch(copy));
	}

	final void showChoiceDialog(String[] cases) {
		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(BaseSitesFrag.selectTestTypeEvent, cases);
		choiceDialogEvent.setValue(builder.build());
	}


	@Override
	protected final List<T> getItems() {
		// An empty list stands in for sites that have not loaded yet.
		final List sites = (List) sitesLiveData.getValue();
		return sites != null ? sites : new ArrayList<>();
	}

	// ===========public apis
	public LiveData<Bundle> getChoiceDialog() {
		return choiceDialogEvent;
	}

	// go to other page
	public LiveData<GenericSite> getSiteSelected() {
		return siteSelectedEvent;
	}

	@Override
	public final String getItemKey(T site) {
		// The host is the key used to identify a site; a row bound before its site has none.
		return site != null ? site.host : null;
	}

	public LiveData getSelectedHostLiveData() {
		return selectedHostLiveData;
	}

	// ====================================
	// get selected sites to search
	// ------------------------------------
	public LiveData<GenericSite> getSearchTarget() {
		return searchTargetEvent;
	}

	// get selected sites for site browser
	public LiveData<List<GenericSite>> getBrowseSites() {
		return browseSitesEvent;
	}

	// get selected sites for search novels
	public LiveData<List<GenericSite>> getSearchSites() {
		return searchSitesEvent;
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	/**
	 * Returning true marks the long-press as handled after toggling the selection.
	 */
	public final boolean onSiteAction(T site) {
		toggleSelection(site);
		return true;
	}

	final void setSelectedHost(String host) {
		selectedHostLiveData.setValue(host);
	}

	protected final void sendDialogBundle(Bundle bundle) {
		choiceDialogEvent.setValue(bundle);
	}

	@Override
	protected void onCleared() {
		super.onCleared();
	}

}
