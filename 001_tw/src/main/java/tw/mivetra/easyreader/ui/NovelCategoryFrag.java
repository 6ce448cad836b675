/*
 * Shows a site's novel categories in a recycler list and routes taps, search, login and logout
 * from that list. The arguments give the site, a category file name and optionally a JSON-encoded
 * parent category. Without a parent the loader reads the site file; with one it reads the
 * category's url; a sub-category page shows the parent's subs directly and loads nothing.
 * DataLoader parses a JSON file from the plugin directory, filters and renames entries, and hands
 * a DataLoadResult to onDataLoaded. Bus events for clicks, login checks and confirmations reach
 * this fragment only between onResume and onPause, while it is registered.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.tasks.CheckLoginTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

public class NovelCategoryFrag extends RecyclerLoaderFragment<NovelCategoryFrag.DataLoadResult, NovelCategoryFrag.MyAdapter> {

	/**
	 * Site key from the arguments; getSite may answer with the parent category's host instead.
	 */
	private String site = null;
	/**
	 * Name of the category JSON file in the plugin JSON directory, read only when there is no
	 * parent category.
	 */
	private String siteFile = null;
	/**
	 * Parent category decoded from the arguments; stays null on a top-level page.
	 */
	private NovelCategory category = null;
	/**
	 * True when this page lists a parent's sub-categories taken from the arguments instead of
	 * loading them.
	 */
	private boolean subCategory;

	/**
	 * The match ignores case, so "18X" also qualifies. With no parent category, the plain site key
	 * is returned even for "18x".
	 */
	private String getSite() {
		// categories of the 18x listing carry their own host
		if (site.equalsIgnoreCase("18x") && category != null) {
			return category.host;
		}
		return site;
	}

	/**
	 * Opens site search for the given host. The parent category's id and name are added only when
	 * this page has a parent.
	 */
	private void startSiteSearch(String host) {
		Intent i = new Intent(getContext(), SiteSearchNovelsActivity.class);
		i.putExtra("tw.mivetra.easyreader.SITE", host);
		if (category != null) {
			i.putExtra("tw.mivetra.easyreader.CAT_ID", category.catId);
			i.putExtra("tw.mivetra.easyreader.CAT_NAME", category.name);
		}
		startActivity(i);
	}

	/**
	 * wasEmpty records whether the adapter held no items when the loader was created.
	 */
	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		Loader<DataLoadResult> loader;
		if (category == null) {
			loader = new DataLoader(getActivity(), siteFile, adapter.isEmpty());
		} else {
			loader = new DataLoader(getActivity(), category.url, adapter.isEmpty());
		}
		return loader;
	}

	/**
	 * An error message wins over any categories. Otherwise the items are replaced and an empty
	 * list gets a notice. Progress is hidden and refresh re-enabled in both cases.
	 */
	@Override
    protected void onDataLoaded(int id, DataLoadResult data) {
		hideProgress();
        setRefreshEnabled(true);

		if (data.error != null) {
            showMessage(data.error, false);
		} else {
			adapter.setItems(data.categories);
			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_categories), false);
			}
		}
	}

    @Override
    protected void reload(boolean clear) {
        super.reload(clear);
        showProgress();
        // restartLoader discards the previous loader, so a fresh DataLoader reads the file again
        // instead of returning a cached result.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recyclerview;
    }

    @Override
    protected void createAdapter() {
        adapter = new MyAdapter();
    }

    /**
     * Uses the plugin's display name for the site, or a fallback label when none is found. With a
     * parent category, its name becomes the title and the site name the subtitle.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String siteName = PluginsHelper.getSiteName(getContext(), site);
		if (siteName == null) {
            siteName = getString(R.string.label_unknown_site2);
		}
        // Cleared first so a top-level page does not keep a subtitle set earlier.
        setSubtitle("");
		if (category == null) {
            setTitle(siteName);
		} else {
			setTitle(category.name);
            setSubtitle(siteName);
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 3879, which onCheckLogin uses to open login, resumes the search with
		// the host returned by the login screen. Other results go to the superclass.
		if (requestCode == 3879 && resultCode == Activity.RESULT_OK) {
			String host = data.getStringExtra("tw.mivetra.easyreader.SITE");
			startSiteSearch(host);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Receives the result of the login check started from the search menu. An error shows the
	 * server message, or a generic one when it is null. Logged out opens login with request 3879
	 * so onActivityResult can continue the search. Logged in opens search at once.
	 */
	@Subscribe
	public void onCheckLogin(CheckLoginTaskFragment.Result result) {
        Context context = getContext();

		if (result.res.err) {
			if (result.res.errmsg == null) {
                Utils.showToast(context, getString(R.string.msg_fail_to_check_loggedIn));
			} else {
                Utils.showToast(context, result.res.errmsg);
			}
		} else if (!result.res.loggedIn) {
            Intent i = new Intent(context, LoginActivity.class);
			i.putExtra("tw.mivetra.easyreader.SITE", result.host);
            startActivityForResult(i, 3879);
		} else {
			startSiteSearch(result.host);
		}
	}

	@Subscribe
	public void onConfirm(ConfirmDialog.Result result) {
		// Only request code 2002, used by the logout menu's confirm dialog, triggers a logout for
		// the site from getSite; other codes are ignored.
		switch (result.requestCode) {
		case 2002:
            Context context = getContext();
			PluginsHelper.getInstance(context).logout(getSite());
            Utils.showToast(context, R.string.msg_logout_done);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be present. The category string is decoded only when supplied, so
		// category stays null on a top-level page.
		Bundle args = getArguments();
		site = args.getString("tw.mivetra.easyreader.SITE");
		siteFile = args.getString("tw.mivetra.easyreader.SITE_FILE");
		String tmp = args.getString("tw.mivetra.easyreader.EXTRA_CATEGORY");
		if (tmp != null) {
			category = JsonUtils.getCategory(tmp);
		}
		subCategory = args.getBoolean("tw.mivetra.easyreader.EXTRA_SUB_CATEGORY", false);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The web item is always hidden here. Search is hidden for a null or "18x" site, but
		// getSite returns the category host on an 18x sub-page, so search can show there.
		UiUtils.setMenuVisible(menu, R.id.menu_web, false);

		String site = getSite();
		if (site == null || site.equalsIgnoreCase("18x")) {
			UiUtils.setMenuVisible(menu, R.id.menu_search, false);
		} else {
			UiUtils.setMenuVisible(menu, R.id.menu_search, true);
		}
	}

	@Subscribe
	public void onEvent(ClickEvent e) {
		NovelCategory category = (NovelCategory) adapter.getItem(e.position);

		if (category != null) {
			// Copies this page's arguments so the site and site file carry over to the next
			// fragment.
			Bundle bundle = new Bundle(getArguments());
			Fragment frag;
			if (category.more) {
				// The tapped entry becomes the parent of a sub-category page, which then shows its
				// subs without loading.
				bundle.putString("tw.mivetra.easyreader.EXTRA_CATEGORY", JsonUtils.toJson(category));
				bundle.putBoolean("tw.mivetra.easyreader.EXTRA_SUB_CATEGORY", true);
				frag = new NovelCategoryFrag();
			} else {
		    	// With a parent, the child url is appended to the parent url, so parent "A" and
		    	// child "B" give "AB"; without a parent the child url is used as is.
		    	bundle.putString("tw.mivetra.easyreader.URL", this.category == null ? category.url : this.category.url + category.url);
				// With no parent, or a parent that has its own host, the child's name and id are
				// used. Otherwise the name becomes "Parent - Child" and the parent's name and id
				// identify the category.
				if (this.category == null || !TextUtils.isEmpty(this.category.host)) {
			    	bundle.putString("tw.mivetra.easyreader.NAME", category.name);
			    	bundle.putString("tw.mivetra.easyreader.CAT_NAME", category.name);
			    	bundle.putString("tw.mivetra.easyreader.CAT_ID", category.catId);
				} else {
					bundle.putString("tw.mivetra.easyreader.NAME", this.category.name + " - " + category.name);
					bundle.putString("tw.mivetra.easyreader.CAT_NAME", this.category.name);
					bundle.putString("tw.mivetra.easyreader.CAT_ID", this.category.catId);
				}

				// getSite passes the category host for 18x entries, so the list opens on that
				// host.
				bundle.putString("tw.mivetra.easyreader.SITE", getSite());
				frag = new NovelListFragNew();
			}
			frag.setArguments(bundle);

			FragmentManager manager = getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			// Added to the back stack so Back returns to this category list.
			trans.replace(R.id.fragment_container, frag).addToBackStack(null).commit();
		}
    }

	/**
	 * Unknown items go to the superclass. The two toggle items flip their checked state and store
	 * the new value per site.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        Context context = getContext();
		String site = getSite();

		switch (item.getItemId()) {
		case R.id.menu_login: {
			Intent i = new Intent(context, LoginActivity.class);
			i.putExtra("tw.mivetra.easyreader.SITE", site);
			startActivityForResult(i, 1879);
			break;
		}
		case R.id.menu_logout: {
			ConfirmDialog dlg = new ConfirmDialog(2002);
			dlg.showDialog(getFragmentManager(), getString(R.string.msg_logout));
			break;
		}
		case R.id.menu_search: {
			PluginsHelper helper = PluginsHelper.getInstance(context);
			// Search runs in one of three ways: a toast when the site has no search, a login check
			// whose Result arrives in onCheckLogin, or a direct start.
			if (!helper.isSearchSupported(site)) {
				Utils.showToast(context, R.string.msg_no_search_function);
			} else {
				boolean loginFirst = helper.checkLoggedInBeforeSearch(site);
				if (loginFirst) {
					Bundle args = new Bundle();
					args.putString("tw.mivetra.easyreader.SITE", site);
					CheckLoginTaskFragment.create(getFragmentManager(), args);
				} else {
					startSiteSearch(site);
				}
			}
			break;
		}
		case R.id.menu_use_backup_site: {
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			PrefsUtils.setUseBackupSite(context, getSite(), checked);
			break;
		}
		case R.id.menu_using_extract_method: {
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			PrefsUtils.setUseExtractMethod(context, site, checked);
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
        // Unregistering before super.onPause stops bus events from arriving while paused; onResume
        // registers again.
        BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

        Context context = getContext();
		String site = getSite();

		// For a null or "18x" site the login, backup and extract items keep whatever visibility
		// the menu resource gives them.
		if (site == null || site.equalsIgnoreCase("18x")) {
			return;
		}

		boolean hasLogin = PluginsHelper.getInstance(context).hasLogin(site);
		boolean hasBackupSite = PluginsHelper.getInstance(context).hasBackupSite(site);
		boolean usingHtmlExtract = PluginsHelper.getInstance(context).hasExtractHtmlMethod(site);

		// Login and logout are shown exclusively, based on the current login state.
		if (hasLogin) {
			boolean isLoggedIn = PluginsHelper.getInstance(context).isLoggedIn(site);
			UiUtils.setMenuVisible(menu, R.id.menu_login, !isLoggedIn);
			UiUtils.setMenuVisible(menu, R.id.menu_logout, isLoggedIn);
		}

		if (hasBackupSite) {
			// The backup-site and extract items are made visible only when the plugin supports
			// them, checked from stored settings.
			MenuItem item = menu.findItem(R.id.menu_use_backup_site);
			item.setVisible(true);
			item.setChecked(PrefsUtils.useBackupSite(context, site));
		}

		if (usingHtmlExtract) {
			MenuItem item = menu.findItem(R.id.menu_using_extract_method);
			item.setVisible(true);
			item.setChecked(PluginsHelper.getInstance(context).supportHtmlExtract(site));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A sub-category page disables refresh and takes items from the parent's subs. Otherwise
		// it loads only when needsReload says so or nothing is listed yet, so returning from the
		// back stack keeps the existing items.
		if (subCategory) {
            setRefreshEnabled(false);
			adapter.setItems(category.subs);
		} else if (needsReload() || adapter.isEmpty()) {
            showProgress();
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * Runs loadCategories in the background and reports failures through DataLoadResult.error
	 * instead of throwing.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader {

		/**
		 * Path relative to the plugin JSON directory: the site file on a top-level page, or a
		 * category url.
		 */
		private String fileName;
		boolean wasEmpty;

		public DataLoader(Context context, String fileName, boolean wasEmpty) {
			super(context);
			this.fileName = fileName;
			this.wasEmpty = wasEmpty;
		}

		@Override
		public Object loadData() {
			return loadCategories();
		}

		/**
		 * A missing directory or file returns an error at once. Otherwise the lines are joined
		 * without line breaks, since readLine strips them, then parsed into categories.
		 */
		public DataLoadResult loadCategories() {
			BufferedReader reader = null;
			InputStream is = null;
			Context context = getLoaderContext();
			DataLoadResult res = new DataLoadResult();

			StringBuilder json = new StringBuilder();
			String tmp;
			try {
                // The JSON directory depends on whether plugins are stored internally.
                String json_path = PluginsHelper.getJsonDir(context, PrefsHelper.getInstance(context).pluginsInternal());
                if (json_path == null) {
					res.error = context.getString(R.string.msg_failed_to_find_plugins_db_path);
					return res;
				}

				File file = new File(json_path, fileName);
				if (!file.exists()) {
					res.error = context.getString(R.string.msg_failed_to_find_json_file);
					return res;
				}

				reader = new BufferedReader(new InputStreamReader(is = new FileInputStream(file)));
				while ((tmp = reader.readLine()) != null) {
					json.append(tmp);
				}
				res.categories = JsonUtils.getCategories(json.toString());

				if (res.categories != null && !res.categories.isEmpty()) {
					// limit showing adult categories or not
					boolean allowAdult = !PrefsHelper.getInstance(context).limitAdultSearch();
					int cnt = res.categories.size();
					boolean traditional = PrefsHelper.getInstance(getLoaderContext()).isBig5();
					LangUtils utils = LangUtils.getInstance(context);

					// Walks backwards so remove(i) never shifts entries not yet visited; with
					// three entries, removing index 2 leaves indices 0 and 1 unchanged.
					for (int i = cnt - 1; i >= 0; i--) {
						NovelCategory cate = res.categories.get(i);
						// Names pass through LangUtils.convert whenever the Big5 setting is off.
						if (!traditional) {
							cate.name = utils.convert(cate.name, false);
						}
						if (cate.adult && !allowAdult) {
							res.categories.remove(i);
						}
					}
				}
			} catch (JsonSyntaxException e) {
				// A parse failure puts the raw JSON text into the error message.
				res.error = context.getString(R.string.msg_failed_to_load, json.toString());
			} catch (IOException e) {
				res.error = context.getString(R.string.msg_failed_to_load, e.getMessage());
			} finally {
                // Closed in finally so the early returns and exceptions also release the file.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(reader);
			}

            // The 250 ms pause applies only to paths reaching here; the two early returns for
            // missing directory or file skip it.
            SystemClock.sleep(250);
			return res;
		}

	}

	/**
	 * A null error means success. The categories list starts empty, so early error results carry
	 * no items.
	 */
	public static class DataLoadResult {
		public String error = null;
		public List<NovelCategory> categories = new ArrayList<>();
	}

    static class MyViewHolder extends MyRecyclerViewHolder<NovelCategory> {
        @Bind(R.id.title) TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inflates list_item_category rows. An entry with more sub-entries gets " +" appended, so
     * "Romance" shows as "Romance +".
     */
    static class MyAdapter extends MyRecyclerAdapter {
        @Override
        protected MyViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        protected MyViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category, parent, false);
            MyViewHolder holder = new MyViewHolder(v);
            return holder;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onBindViewHolder(MyRecyclerViewHolder holder, Object data, int position) {
            bindCategory((MyViewHolder) holder, (NovelCategory) data, position);
        }

        @SuppressLint("SetTextI18n")
        protected void bindCategory(MyViewHolder holder, NovelCategory category, int position) {
            if (category.more) {
                holder.title.setText(category.name + " +");
            } else {
                holder.title.setText(category.name);
            }
        }

    }

}
