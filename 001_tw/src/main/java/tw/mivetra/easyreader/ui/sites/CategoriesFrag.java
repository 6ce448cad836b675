/*
 * Shows one site's category list, where a category marked "more" opens another CategoriesFrag
 * nested under it. The view model loads the categories for the site file and parent category, and
 * its select event leads into openCategory. That method either pushes a deeper CategoriesFrag or
 * merges the parent's url, name, id and host into a NovelListFrag. The options menu is built per
 * effective host and drives login, logout, cookies, backup site and search. Confirm-dialog and
 * login-check results come back on the event bus, keyed by event strings, and a successful login
 * returns through an activity result to start the search.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.databinding.FragCategoriesBinding;
import tw.mivetra.easyreader.databinding.ItemCategoryBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.tasks.CheckLoginTaskFragment;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.fragment.RecyclerViewFragment;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class CategoriesFrag extends
		RecyclerViewFragment<CategoriesFrag.MyAdapter, CategoriesFragVM, FragCategoriesBinding>
{
	/**
	 * The class-name prefix keeps these keys distinct, so the bus listener can tell which confirm
	 * dialog produced a result.
	 */
	private static final String logoutConfirmEvent = CategoriesFrag.class.getSimpleName() + "EV_CONFIRM_LOGOUT";
	private static final String clearCookieConfirmEvent = CategoriesFrag.class.getSimpleName() + "EV_CONFIRM_CLEAR_COOKIE";
	private String siteHost;
	private String siteFile;
	// the parent category if has parent category
	private NovelCategory category;
	private final ActivityResultLauncher loginLauncher = registerForActivityResult(new ActivityResultContracts
			.StartActivityForResult(), this::onLoginResult);

	private final LifecycleEventObserver lifecycleObserver = this::onLifecycleEvent;

	private void startSearchActivity(String host) {
		// Without a parent category, the search starts with no category id or name.
		Intent intent = SearchNovelsActivity.createIntent(getContext(), host,
				category != null ? category.catId : null, category != null ? category.catName : null);
		startActivitySafely(this, intent);
	}


	private void onLoginResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent intent = result.getData();
			// Only an OK result carries the host extra, which decides which site to search.
			String host = intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST");
			startSearchActivity(host);
		}
	}

	private class BusEventListener {

		@Subscribe
		public void onEvent(ConfirmDialog.Result result) {
			// Logout clears the plugin's login state and also the cookies stored for that host's
			// mobile login URL.
			if (logoutConfirmEvent.equals(result.getEvent())) {
				if (result.isPositive()) {
					Context context = getContext();
					String host = getEffectiveHost();
					PluginsHelper.getInstance(context).logout(host);
					String url = PluginsHelper.getInstance(context).getMobileLoginURL(host);
					CookieHelper.setCookies(url, null);
					getViewModel().showMessage(R.string.msg_logout_done);
				}
			} else if (clearCookieConfirmEvent.equals(result.getEvent())) {
				if (result.isPositive()) {
					String host = getEffectiveHost();
					PluginsHelper.getInstance(getContext()).clearCookies(host);
					UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_categories_snack_bar_msg_clear_cookie_done));
				}
			}
		}

		@Subscribe
		public void onEvent(CheckLoginTaskFragment.Result result) {

			// The host is recomputed here rather than taken from the result, so it matches the
			// host the menu used.
			String host = getEffectiveHost();
			final Context context = getContext();

			if (result.isErr()) {
				// With no error text, a generic message resource is shown; otherwise the returned
				// text appears in a snackbar.
				if (result.getErrmsg() == null) {
					getViewModel().showMessage(R.string.msg_fail_to_check_loggedIn);
				} else {
					UiUtils.showSimpleSnackbar(getView(), result.getErrmsg());
				}
			} else {
				if (!result.isLoggedIn()) {
					// When not logged in, the search is deferred: onLoginResult starts it once
					// login returns OK.
					loginLauncher.launch(LoginActivity.createIntent(context, host));
				} else {
					startSearchActivity(host);
				}
			}
		}
	}

	private void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
		// The target state is RESUMED only for ON_RESUME, so the title is reset each time the page
		// comes back to the front.
		if (event.getTargetState() == Lifecycle.State.RESUMED) {
			String host = getEffectiveHost();
			String name = PluginsHelper.getInstance(getContext()).getNovelSiteName(host, false);

			// Cleared first so that a subtitle set on a deeper page does not linger.
			setSubtitle("");
			if (category == null) { // no parent category , it use site name for title
				setTitle2(name);
			} else {
				if (isAdultHost()) { // special case for 18x
					setTitle2(name);
				} else {
					setTitle2(category.catName);
					setSubtitle(name);
				}
			}

		}
	}

	private void openCategory(NovelCategory novelCategory) {
		RecyclerViewFragment fragment;
		// For example, parent catName "A" with child "B" gives catName "A/B", which the nested
		// fragment receives as JSON and uses for its title.
		if (novelCategory.more) {

			if (category == null) {
				novelCategory.catName = novelCategory.name;
			} else {
				novelCategory.catName = category.catName + "/" + novelCategory.name;
			}

			fragment = CategoriesFrag.newInstanceWithCategory(siteHost, siteFile,
					novelCategory);

		} else {
			// the clicked category's own host
			String clickedHost = novelCategory.host;
			// combine parent here
			if (category != null && category.host == null) {
				// normal case, combine with the parent category
				NovelCategory tmp = new NovelCategory();
				tmp.name = novelCategory.name;
				tmp.url = category.url + novelCategory.url;
				tmp.catName = category.catName + "/" + novelCategory.name;
				tmp.catId = novelCategory.catId != null ? novelCategory.catId : category.catId;
				tmp.testing = novelCategory.testing;
				tmp.only_click = novelCategory.only_click;
				novelCategory = tmp;
			} else {
				novelCategory.catName = novelCategory.name;
				// combine with the parent url if any, on a copy: the listed item keeps its own url
				if (category != null) {
					// The JSON round trip makes a copy, so prefixing the parent url does not
					// change the item still shown in the list.
					novelCategory = JsonUtils.getCategory(JsonUtils.toJson(novelCategory));
					novelCategory.url = category.url + novelCategory.url;
				}
			}

			if (isAdultHost()) {
				// always with parent category case
				if (category != null) {
					novelCategory.host = category.host;
				}
			} else {
				// normal case
				if (clickedHost != null) {
					novelCategory.host = clickedHost;
				} else {
					novelCategory.host = siteHost;
				}
			}

			// no host, nothing to open
			if (novelCategory.host == null) {
				return;
			}

			// no category name for 18x without parent category
			String catName = isAdultHost() && category == null ? null : novelCategory.catName;

			fragment = NovelListFrag.newInstance(novelCategory.host, novelCategory.name, novelCategory.url,
					catName, novelCategory.catId, novelCategory.testing, novelCategory.only_click);
		}

		// Adding to the back stack lets Back return to this category list; the four animations
		// cover enter, exit, pop-enter and pop-exit.
		getParentFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_right_to_left, R.anim.fade_out,
						R.anim.fade_in, R.anim.slide_left_to_right)
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commit();
	}


	public CategoriesFrag() {

	}

	public static CategoriesFrag newInstance(String host, String file) {
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
		args.putString("tw.mivetra.easyreader.args.SITE_FILE", file);

		CategoriesFrag fragment = new CategoriesFrag();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The EXTRA_HAS_MORE flag marks a nested list, and the parent category goes in as JSON because
	 * the Bundle holds it as a string.
	 */
	public static CategoriesFrag newInstanceWithCategory(String host, String file, NovelCategory category) {
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
		args.putString("tw.mivetra.easyreader.args.SITE_FILE", file);
		args.putString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY", JsonUtils.toJson(category));
		args.putBoolean("tw.mivetra.easyreader.args.EXTRA_HAS_MORE", true);

		CategoriesFrag fragment = new CategoriesFrag();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @return the parent category's host for 18x if has parent category, otherwise the site host
	 */
	String getEffectiveHost() {
		// We must return "host" of the category id here, not site's
		return isAdultHost() && category != null ? category.host : siteHost;
	}

	@Override
	protected CategoriesFragVM createViewModel() {
		return new CategoriesFragVM(requireActivity().getApplication(), PrefsHelper.getInstance(getContext()),
				PluginsHelper.getInstance(getContext()));
	}

	@Override
	protected void onBindingCreated(FragCategoriesBinding binding) {
		super.onBindingCreated(binding);
		binding.setViewModel(getViewModel());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered at attach and removed at detach, so resume titles follow the fragment's whole
		// lifecycle, not just its view.
		getLifecycle().addObserver(lifecycleObserver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = requireArguments();
		siteHost = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
		siteFile = args.getString("tw.mivetra.easyreader.args.SITE_FILE");

		String categoryJson = args.getString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY");
		if (categoryJson != null) {
			category = JsonUtils.getCategory(categoryJson);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		UiUtils.setMenuItemVisible(menu, R.id.menu_web, false);
		// hide the menu if the host is 18x which has no search support
		String host = getEffectiveHost();
		// The comparison ignores case; the clear-cookies item is hidden together with search.
		boolean searchHidden = host == null || host.equalsIgnoreCase("18x");
		UiUtils.setMenuItemVisible(menu, R.id.menu_search, !searchHidden);
		UiUtils.setMenuItemVisible(menu, R.id.menu_clear_cookies, !searchHidden);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getLifecycle().removeObserver(lifecycleObserver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context context = getContext();

		String host = getEffectiveHost();

		int id = item.getItemId();
		if (id == R.id.menu_login) {
			startActivitySafely(this, LoginActivity.createIntent(context, host));
			return true;
		} else if (id == R.id.menu_using_extract_method) {
			// Each checkable option flips its state and then stores the new value for this host.
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			PrefsHelper.getInstance(context).setUsingHtmlExtract(host, checked);
			return true;
		} else if (id == R.id.menu_using_fakepages) {
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			PluginsHelper.getInstance(context).contentHasFakePages(host, checked);
			return true;
		} else if (id == R.id.menu_search) {
			PluginsHelper helper = PluginsHelper.getInstance(context);
			if (!helper.isSearchSupported(host)) {
				getViewModel().showMessage(R.string.msg_no_search_function);
				return true;
			}
			// Some hosts need a login check first; the check's result arrives on the bus as
			// CheckLoginTaskFragment.Result.
			if (helper.checkLoggedInBeforeSearch(host)) {
				Bundle args = new Bundle();
				args.putString("tw.mivetra.easyreader.args.BUNDLE_HOST", host);
				CheckLoginTaskFragment.create(getParentFragmentManager(), args);
			} else {
				// won't be 18x here
				startSearchActivity(host);
			}
			return true;
		} else if (id == R.id.menu_use_backup_site) {
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			PluginsHelper.getInstance(getContext()).useBackupSite(host, checked);
			return true;
		} else if (id == R.id.menu_logout) {
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(logoutConfirmEvent);
			builder.setMessage(getString(R.string.msg_logout));
			ConfirmDialog.newInstance(builder.build()).showWithTag(getChildFragmentManager());
			return true;
		} else if (id == R.id.menu_clear_cookies) {
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(clearCookieConfirmEvent);
			builder.setMessage(getString(R.string.frag_categories_confirm_msg_clear_cookie_done));
			ConfirmDialog.newInstance(builder.build()).showWithTag(getChildFragmentManager());
			return true;
		} else if (id == R.id.menu_test) { // only test only_click site
			getViewModel().testCategories(getAdapter().getItems());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Context context = getContext();

		String host = getEffectiveHost();

		// The test item appears only for the "only_click" site while plugin testing is on.
		UiUtils.setMenuItemVisible(menu, R.id.menu_test,
				siteHost.equalsIgnoreCase("only_click") && PrefsHelper.getInstance(getContext()).isPluginsTest());

		boolean supportLogin = PluginsHelper.getInstance(context).hasLogin(host);
		boolean supportBackup = PluginsHelper.getInstance(context).hasBackupSite(host);
		boolean useBackup = PluginsHelper.getInstance(context).useBackupSite(host);
		boolean supportExtractHtml = PluginsHelper.getInstance(context).hasExtractHtmlMethod(host);
		boolean supportFakePages = PluginsHelper.getInstance(context).contentSupportFakePages(host);

		// Login and logout are mutually exclusive, chosen by the current logged-in state.
		if (supportLogin) {
			boolean loggedIn = PluginsHelper.getInstance(context).isLoggedIn(host);
			UiUtils.setMenuItemVisible(menu, R.id.menu_login, !loggedIn);
			UiUtils.setMenuItemVisible(menu, R.id.menu_logout, loggedIn);
		}
		if (supportBackup) {
			MenuItem item = menu.findItem(R.id.menu_use_backup_site);
			item.setVisible(true);
			item.setChecked(useBackup);
		}

		if (supportExtractHtml) {
			MenuItem item = menu.findItem(R.id.menu_using_extract_method);
			item.setVisible(true);
			item.setChecked(PluginsHelper.getInstance(context).usingHtmlExtract(host));
		}

		if (supportFakePages) {
			MenuItem item = menu.findItem(R.id.menu_using_fakepages);
			item.setVisible(true);
			item.setChecked(PluginsHelper.getInstance(context).contentHasFakePages(host));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The listener is attached to the view lifecycle, so it is tied to the view and not to the
		// fragment.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

		// Loading is driven by the file and parent category read in onCreate, which always runs
		// before this.
		getViewModel().refresh(siteFile, category);
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();

		getViewModel().getCategories().observe(getViewLifecycleOwner(), categories -> {
			updateList(categories);
		});

		// Item clicks reach this fragment through the view model's select event, not through the
		// adapter.
		getViewModel().getSelectEvent().observe(getViewLifecycleOwner(),
				(novelCategory) -> openCategory(novelCategory));
	}

	private void updateList(List<NovelCategory> categories) {
		getAdapter().setItems(categories);
	}

	// starts the activity only when there is an intent
	public static void startActivitySafely(Fragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored instead of being passed to startActivity.
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.frag_categories;
	}


	@Override
	protected MyAdapter createAdapter() {
		return new MyAdapter(getViewModel());
	}

	boolean isAdultHost() {
		// Case-insensitive; siteHost is set in onCreate, so this is only valid after it.
		return siteHost.equalsIgnoreCase("18x");
	}

	static class MyAdapter extends BaseRecyclerAdapter<NovelCategory, MyViewHolder> {
		private final CategoriesFragVM viewModel;

		MyAdapter(CategoriesFragVM viewModel) {
			super(null);
			this.viewModel = viewModel;
		}

		@Override
		protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			ItemCategoryBinding binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.getContext()), parent,
					false);
			// Each row binds the view model directly, so its click handlers post to the select
			// event.
			binding.setViewModel(viewModel);
			return new MyViewHolder(binding);
		}

		@Override
		protected void onBindViewHolder(MyViewHolder holder, NovelCategory item, int position, int color) {
			holder.getBinding().setCategory(item);
		}
	}

	static class MyViewHolder extends BaseRecyclerViewHolder<ItemCategoryBinding> {

		public MyViewHolder(ItemCategoryBinding binding) {
			super(binding);
			// Text size comes from the list-menu size preference and is fixed when the holder is
			// created, not on each bind.
			binding.cName.setTextSize(UiUtils.getInsetWidth18(
					PrefsHelper.getInstance(getContext()).getListMenuTextSize()));
		}
	}
}
