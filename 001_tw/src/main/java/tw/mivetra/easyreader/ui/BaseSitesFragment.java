/*
 * Base list screen for novel sites, backed by a recycler adapter that shows each site's name, URL
 * and favorite mark. A tap opens the site, or toggles the item's selection while in action mode. A
 * long press starts multi-select, and the action menu searches, adds to favorites or removes the
 * selected sites. Removal first asks for confirmation through ConfirmDialog; the answer returns on
 * the event bus and is matched by request code 3001. Bus and preference listeners are registered
 * only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.provider.SitesHelper;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseSitesFragment<T> extends RecyclerLoaderFragment<T, BaseSitesFragment.MyAdapter> implements
		SharedPreferences.OnSharedPreferenceChangeListener, MyRecyclerAdapter.OnItemSelectedListener {

	/**
	 * Separate subscriber object so it can be registered in onResume and unregistered in onPause,
	 * which limits bus handling to when the fragment is resumed.
	 */
	private BusEventListener busEventListener = new BusEventListener();

	private class BusEventListener {
		@Subscribe
		public void onClickEvent(ClickEvent event) {
			handleClickEvent(event);
		}

		@Subscribe
		public void onConfirmEvent(ConfirmDialog.Result result) {
			handleConfirmResult(result);
		}

		@Subscribe
		public void onLongClickEvent(LongClickEvent event) {
			handleLongClickEvent(event);
		}
	}

	/**
	 * One site passes its site, URL and file; several sites set the search-all flag and pass the
	 * site and file lists only. Both paths end action mode.
	 */
	private void startSearchActivity(ArrayList<String> sites, ArrayList<String> urls, ArrayList<String> files) {
		if (sites.isEmpty()) return;
		Intent i = new Intent(getActivity(), SiteSearchNovelsActivity.class);
		if (sites.size() == 1) {
			String site = sites.get(0);
			String url = urls.get(0);
			String file = files.get(0);

			i.putExtra("tw.mivetra.easyreader.SITE", site);
			i.putExtra("tw.mivetra.easyreader.URL", url);
			i.putExtra("tw.mivetra.easyreader.EXTRA_FILE", file);
		} else {
			i.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", true);
			i.putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_SITES", sites);
			i.putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_FILES", files);
		}
		startActivity(i);
		finishActionMode();
	}

	protected void handleClickEvent(ClickEvent event) {
		if (isActionMode()) {
			adapter.toggleSelection(event.position, event.id);
		} else {
			NovelSite data = (NovelSite) adapter.getItem(event.position);
			// Hosts other than "18x" that PluginsHelper no longer supports show a message instead
			// of opening SiteActivity.
			if (!data.host.equalsIgnoreCase("18x") && !PluginsHelper.getInstance(getContext()).isSupported(data.host)) {
				new MsgDialog().showDialog(getFragmentManager(), getString(R.string.msg_no_longer_supported));
				return;
			}
			Intent i = new Intent(getContext(), SiteActivity.class);
			i.putExtra("tw.mivetra.easyreader.SITE", data.host);
			i.putExtra("tw.mivetra.easyreader.SITE_FILE", data.file);
			startActivity(i);
		}
	}

	/**
	 * Enters action mode if needed, then toggles the pressed item; if that leaves nothing
	 * selected, action mode is closed again.
	 */
	protected void handleLongClickEvent(LongClickEvent event) {
		if (!isSelectionEnabled()) {
			return;
		}

		if (!isActionMode()) {
			startActionMode();
		}
		adapter.toggleSelection(event.position, event.id);
		if (adapter.getSelectedPositions().isEmpty()) {
			finishActionMode();
		}
	}

	protected void handleConfirmResult(ConfirmDialog.Result result) {
		// 3001 is the request code used by the remove action, so only confirmations of that dialog
		// delete anything.
		if (result.requestCode == 3001) {
			@SuppressWarnings("all")
			final ArrayList<Integer> _ids = result.extras.getIntegerArrayList("_ids");
			AsyncTask task = new AsyncTask<Integer, Void, Void>() {

				@Override
				protected Void doInBackground(Integer... params) {
					SitesHelper h = new SitesHelper(getActivity());
					h.deleteSites(params);
					return null;
				}
			};
			// Deletion runs in the background; the count message below is shown right away and
			// does not wait for it to finish.
			task.execute(_ids.toArray(new Integer[_ids.size()]));

			String msg = getString(R.string.msg_remove_selected_sites_done, _ids.size());
			UiUtils.showMessage(getView(), msg);

			finishActionMode();
		}
	}

	@Override
	protected boolean onCreateActionMenu(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_sites, menu);
		return true;
	}

	@Override
	public void onItemSelected(int position) {
		// A value of 0 closes action mode; any other value is passed to updateActionModeTitle.
		if (position == 0) {
			finishActionMode();
		} else {
			updateActionModeTitle(position);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_recyclerview;
	}

	@Override
	protected void initAdapter() {
		adapter = new MyAdapter();
		adapter.setOnItemSelectedListener(this);
	}

	@Override
	protected boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search: {
			ArrayList<Integer> positions = adapter.getSelectedPositions();
			int size = positions.size();
			ArrayList<String> sites = new ArrayList<>(size);
			ArrayList<String> urls = new ArrayList<>(size);
			ArrayList<String> files = new ArrayList<>(size);

			for (Integer pos : positions) {
				NovelSite data = (NovelSite) adapter.getItem(pos);
				sites.add(data.host);
				urls.add(data.url);
				files.add(data.file);
			}

			if (!sites.isEmpty()) {
				startSearchActivity(sites, urls, files);
			}
			mode.finish();
			return true;
		}
		case R.id.menu_new: {
			ArrayList<Integer> positions = adapter.getSelectedPositions();
			ArrayList<ContentValues> data = new ArrayList<ContentValues>(positions.size());
			for (Integer pos : positions) {
				NovelSite s = (NovelSite) adapter.getItem(pos);
				// Sites whose host is already in the adapter's favorites map are skipped, so with
				// two selected sites, one already a favorite, one row is inserted and the message
				// reports 1.
				if (!adapter.isFavorite(s.host)) {
					data.add(s.toCv());
				}
			}

			if (!data.isEmpty()) {
				AsyncTask<ContentValues, Void, Void> task = new AsyncTask<ContentValues, Void, Void>() {

					@Override
					protected Void doInBackground(ContentValues... cvs) {
						SitesHelper h = new SitesHelper(getActivity());
						h.insertSites(cvs);
						return null;
					}
				};
				task.execute(data.toArray(new ContentValues[data.size()]));

				String msg = getString(R.string.msg_add_selected_sites_done, data.size());
				UiUtils.showMessage(getView(), msg);
			}
			mode.finish();
			return true;
		}
		case R.id.menu_remove: {
			// Removal only collects row ids and opens the confirm dialog; action mode stays open
			// until handleConfirmResult finishes it.
			ArrayList<Integer> positions = adapter.getSelectedPositions();
			ArrayList<Integer> _ids = new ArrayList<>(positions.size());

			for (Integer pos : positions) {
				NovelSite data = (NovelSite) adapter.getItem(pos);
				_ids.add(data._id);
			}

			Bundle extras = new Bundle();
			extras.putIntegerArrayList("_ids", _ids);
			String msg = getString(R.string.msg_remove_selected_sites, _ids.size());
			new ConfirmDialog(3001, extras).showDialog(getFragmentManager(), msg);

			return true;
		}
		}

		return super.onActionItemClicked(mode, item);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search: {
			// The toolbar search is ignored during selection, because the action-mode search
			// covers the selected sites.
			if (adapter.isSelectionActive()) {
				return true;
			}

			// Searches every loaded site; an empty list makes startSearchActivity return without
			// starting anything.
			List<NovelSite> data = adapter.getAllItems();
			int size = data.size();
			ArrayList<String> sites = new ArrayList<>(size);
			ArrayList<String> urls = new ArrayList<>(size);
			ArrayList<String> files = new ArrayList<>(size);

			for (NovelSite s : data) {
				sites.add(s.host);
				urls.add(s.url);
				files.add(s.file);
			}

			startSearchActivity(sites, urls, files);

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().unregister(busEventListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(busEventListener);
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// The plugins-test preference switches the "#n" numbering in bindSite, so all rows are
		// rebound.
		if (key.equals("prefs_plugins_test")) {
			adapter.notifyDataSetChanged();
		}
	}

	static class MyAdapter extends MyRecyclerAdapter {

		/**
		 * Keyed by site host; only key presence is used here, to show the favorite icon and to
		 * skip sites when adding.
		 */
		Map<String, Integer> favorites = new HashMap<>();

		protected void bindSite(MyViewHolder h, NovelSite data, int position) {
			h.bind(data);
			String sn = PluginsHelper.getSiteName(h.getContext(), data.host);
			// When there is no known name: a supported host shows the unknown-site label,
			// otherwise the unsupported-site label is appended.
			if (TextUtils.isEmpty(sn)) {
				if (PluginsHelper.getInstance(h.getContext()).isSupported(data.host)) {
					sn = h.getContext().getString(R.string.label_unknown_site2);
				} else {
					sn += h.getContext().getString(R.string.label_unsupported_site);
				}
			}
			// Offline sites get a "$ " prefix.
			if (data.offline) {
				sn = "$ " + sn;
			}

			if (PrefsHelper.getInstance(h.getContext()).pluginsTest()) {
				int index = getTestStartIndex();
				int step = getTestStep();
				// the item idx 0 => #1
				int before = 0;
				// The numbering subtracts the rows counted in before from position + 1. For
				// example, with start index 2, step 3 and position 6, before = 1 + (6 - 2) / 4 =
				// 2, so the title starts with "#5".
				if (index > 0 && position > index) {
					++before;
				}
				if (step > 0) {
					before += (position - index) / (step + 1);
				}
				sn = "#" + (position + 1 - before) + " " + sn;
			}
			h.title.setText(sn);
			if (TextUtils.isEmpty(data.url)) {
				h.url.setVisibility(View.GONE);
			} else {
				h.url.setVisibility(View.VISIBLE);
				h.url.setText(data.url);
			}

			int visibility = favorites.containsKey(data.host) ? View.VISIBLE : View.GONE;
			h.fav.setVisibility(visibility);
		}

		protected MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_site, parent, false);
			return new MyViewHolder(v);
		}

		public boolean isFavorite(String site) {
			return favorites.containsKey(site);
		}

		@Override
		protected MyRecyclerViewHolder newViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		@Override
		protected void bindViewHolder(MyRecyclerViewHolder holder, Object data, int position) {
			bindSite((MyViewHolder) holder, (NovelSite) data, position);
		}

		/**
		 * Replaces the whole map rather than merging, and rebinds only when rows exist.
		 */
		public void setFavorites(Map<String, Integer> map) {
			favorites.clear();
			if (!map.isEmpty()) {
				favorites.putAll(map);
			}

			if (getDataCount() > 0) {
				notifyDataSetChanged();
			}
		}
	}

	static class MyViewHolder extends MyRecyclerViewHolder<NovelSite> {

		/**
		 * Filled in by the generated ViewBinder.
		 */
		@Bind(R.id.icon_fav) View fav;
		@Bind(R.id.title) TextView title;
		@Bind(R.id.site_url) TextView url;

		public MyViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected boolean isSelectable() {
			return true;
		}

	}

}
