/*
 * Runs a search screen for online sites, built around a SearchView that stays expanded. Each
 * keystroke goes to the view model through search(text, false). A submitted query first hides the
 * keyboard and then calls search(keyword, true). Results come back as LiveData and are passed to
 * the list adapter. Toasts, snackbars and open-site events from the view model are observed the
 * same way, and an open-site event starts SiteActivity. While the inherited selection mode is
 * active, the new action asks the view model to add the selected sites.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.databinding.FragOnlineSearchsitesBinding;
import tw.mivetra.easyreader.ui.widget.ActionModeFrag;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class SitesSearchFrag extends ActionModeFrag<OnlineSitesViewModel, FragOnlineSearchsitesBinding>
	implements SearchView.OnQueryTextListener {

	/**
	 * Called only on submit. It hides the soft keyboard from the search view's window before
	 * searching with true, unlike the per-keystroke call in onQueryTextChange, which passes false.
	 */
	private void searchSites(String keyword) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(binding.searchView.getWindowToken(), 0);
		getViewModel().search(keyword, true);
	}

	private void requestSearchFocus() {
		binding.searchView.requestFocus();
	}

	/**
	 * Receives each list published by getSearchSites2 and depends on the adapter that initViews
	 * put on the binding.
	 */
	private void setSites(List<OnlineSite> sites) {
		binding.getAdapter().submitSites(sites);
	}

	private void showToast(String msg) {
		UiUtils.showToast(getContext(), msg);
	}

	private void showSnackbar(String msg) {
		UiUtils.showSnackbar(getView(), msg);
	}

	/**
	 * Fired by the view model's open-site event, and a null value is ignored. SiteActivity gets
	 * the site's host and file under the two extras below.
	 */
	private void openSite(OnlineSite item) {
		if (item == null) {
			return;
		}

		Intent intent = new Intent(getContext(), SiteActivity.class);
		// host here, not official url
		intent.putExtra("tw.mivetra.easyreader.SITE", item.host);
		intent.putExtra("tw.mivetra.easyreader.SITE_FILE", item.file);

		startActivity(intent);
	}

	@Override
	protected OnlineSitesViewModel createViewModel() {
		// The extra marks search mode for the view model. This builds a new instance on every
		// call, but getViewModel in the base class caches its result, so it normally runs once per
		// fragment.
		Bundle extras = new Bundle();
		extras.putBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH_SITES", true);
		OnlineSitesViewModel vm = new OnlineSitesViewModel(getContext(), extras);
		return new ViewModelProvider(this, new ViewModelProviderFactory(vm)).get(OnlineSitesViewModel.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework does not invoke onCreateOptionsMenu or
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the sites list menu and hides the entries that do not apply to searching, which
		// leaves the FAQ item handled below.
		inflater.inflate(R.menu.main_sites, menu);
		UiUtils.setMenuItemVisible(menu, R.id.menu_filter, false);
		UiUtils.setMenuItemVisible(menu, R.id.menu_search, false);
		UiUtils.setMenuItemVisible(menu, R.id.menu_import, false);
		UiUtils.setMenuItemVisible(menu, R.id.menu_clear_offline_sites, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_faq) {
			if (!ToolUtils.openUrl(getContext(), "https://reader-help.example/p/faq.html#t19")) {
				UiUtils.showToastRes(getContext(), R.string.toast_msg_activity_not_found);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		getViewModel().search(newText, false);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the query as handled, so the SearchView does not launch its default
		// search intent. clearFocus then drops the cursor once the query is submitted.
		searchSites(query);
		binding.searchView.clearFocus();
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs first so the base class is already observing action-mode state and selection
		// count before this screen adds its own observers.
		super.onViewCreated(view, savedInstanceState);

		binding.setViewModel(getViewModel());

		observeViewModel();

		Context context = getContext();

		EditText editText = UiUtils.getSearchEditText(binding.searchView);
		if (editText != null) {
			editText.setTextColor(UiUtils.getAttrColor(getContext(), R.attr.searchview_text));
		}

		// always expand
		binding.searchView.onActionViewExpanded();

		SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

		// Assumes current activity is the searchable activity
		SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
		binding.searchView.setSearchableInfo(searchInfo);
		binding.searchView.setOnQueryTextListener(this);
		binding.searchView.setQueryHint(getString(R.string.label_search_sites_hint));

		// Posted so that focus is requested after the view is attached and laid out.
		binding.searchView.post(this::requestSearchFocus);
	}

	@Override
	protected void initViews() {
		OnlineSitesAdapter adapter = new OnlineSitesAdapter(getViewModel());
		binding.setAdapter(adapter);
	}

	@Override
	protected boolean handleActionItem(ActionMode mode, MenuItem item) {
		// Only the new action is handled here, and returning false leaves other items unhandled.
		// Select-all and invert never reach this method because the base class consumes them.
		if (item.getItemId() == R.id.menu_new) {
			getViewModel().addSelectedSites();
			return true;
		}

		return false;
	}

	@Override
	protected void inflateActionMenu(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionbar_sites, menu);

		// Hide actions not used here
		UiUtils.setMenuItemVisible(menu, R.id.menu_remove, false);
		UiUtils.setMenuItemVisible(menu, R.id.menu_search, false);
		UiUtils.setMenuItemVisible(menu, R.id.menu_test, false);
	}

	private void observeViewModel() {
		getViewModel().getSearchSites2().observe(getViewLifecycleOwner(), this::setSites);
		getViewModel().getToastMessage().observe(getViewLifecycleOwner(), this::showToast);
		getViewModel().getSnackbarMessage().observeEvent(getViewLifecycleOwner(), this::showSnackbar);
		getViewModel().getOpenSiteEvent().observe(getViewLifecycleOwner(), this::openSite);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_online_searchsites;
	}

}
