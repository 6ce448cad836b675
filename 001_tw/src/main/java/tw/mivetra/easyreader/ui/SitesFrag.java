/*
 * Shows the list of novel sites and marks which are saved as favorites, using two loaders: loader
 * 1 builds the site list from a download or from a cached sites.json, loader 2 reads only the
 * favorites from the sites content provider. Loader 1 results are kept in a retained fragment so a
 * recreated view can show them again without reloading. While resumed, the fragment listens to the
 * event bus, preference changes and provider changes, the last debounced through a handler into a
 * favorites reload. Menu actions switch offline mode, pick the source, clear the cache or import a
 * zip that fills the cache file.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.filemanager.FileManagerDialogFrag;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.OffSitesNotiDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.weaklib.Utils;
import tw.mivetra.weaklib.net.NetHelper;

public class SitesFrag extends BaseSitesFragment<SitesFrag.DataLoadResult> implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Two download locations for the site list; DataLoader tries one first and the other as
	 * fallback depending on the big5 resource, and the same array supplies the entries of the
	 * source choice dialog.
	 */
	public static final String[] SITE_URLS = { "https://www.dropbox.com/s/example0000000/sites_v2.json?dl=1",
			"https://sites.example/er/sites_v2.json" };

	// message 1 shows the offline notice, message 2 reloads the favorites (loader 2)
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				OffSitesNotiDialog dlg = new OffSitesNotiDialog(1);
				dlg.show(getFragmentManager(), getString(R.string.msg_no_offline_sites_noti),
						getString(R.string.label_offline_noti_subtext), R.string.btn_cancel);
				break;
			case 2:
				getLoaderManager().restartLoader(2, null, SitesFrag.this);
				break;
			}
		}
	};

	/**
	 * Created without a handler, so onChange runs on whatever thread delivers the change; posting
	 * message 2 moves the reload to the handler's thread. Removing the pending message first
	 * debounces: changes arriving 100 ms apart yield one reload 150 ms after the last.
	 */
	private final ContentObserver contentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 150);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Forwarding the two-argument form sends both callback forms through the same
			// debounce.
			onChange(selfChange);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_sites, menu);
	}

	/**
	 * With onlyFind true this returns null when no retained fragment exists under this fragment's
	 * tag; otherwise one is created on demand.
	 */
	private RetainFragment getRetainFragment(boolean onlyFind) {
		FragmentManager fm = getFragmentManager();
		String tag = getRetainTag();
		RetainFragment retain = RetainFragment.find(fm, tag);

		if (!onlyFind && retain == null) {
			retain = RetainFragment.create(fm, tag);
		}

		return retain;
	}

	// loader 1 loads the site list, any other id loads the favorites
	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		Context ctx = getContext();
		AbstractAsyncTaskLoader loader;

		switch (id) {
		case 1:
			loader = new DataLoader(ctx, PrefsHelper.getInstance(ctx).offline_sites());
			break;
		default:
			loader = new FavDataLoader(ctx);
			break;
		}

		return loader;
	}

	/**
	 * Fills only favorites, leaving sites empty and error null, so onLoadFinished for loader 2
	 * just updates the favorite marks.
	 */
	private static class FavDataLoader extends AbstractAsyncTaskLoader {

		FavDataLoader(Context context) {
			super(context);
		}

		@Override
		public Object loadInBackground() {
			return loadData();
		}

		public DataLoadResult loadData() {
			Context context = getContext();
			DataLoadResult result = new DataLoadResult();

			// Rows with site_deleted 0 are collected as host to _id; a host present in several
			// rows keeps the _id of the last row read.
			Cursor c = context.getContentResolver().query(MyContract.Sites.CONTENT_URI, new String[] { "host", "_id" },
					"site_deleted=0", null, null);
			if (c != null) {
				c.getCount();
				try {
					while (c.moveToNext() && !c.isClosed()) {
						result.favorites.put(c.getString(0), c.getInt(1));
					}
				} finally {
					DBUtils.close(c);
				}
			}

			return result;
		}
	};

	/**
	 * fromCache is the offline-sites preference when the loader was created: true reads sites.json
	 * from the cache directory, false downloads the list.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader {

		boolean fromCache;

		public DataLoader(Context context, boolean cache) {
			super(context);
			fromCache = cache;
		}

		@Override
		public Object loadInBackground() {
			return loadData();
		}

		public DataLoadResult loadData() {
			Context context = getContext();
			DataLoadResult result = new DataLoadResult();

			File cacheDir = context.getCacheDir();
			File file = new File(cacheDir, "sites.json");
			String content = null;

			// Only download mode needs connectivity; cache mode proceeds without it.
			if (!fromCache && !NetHelper.connected(context)) {
				result.error = context.getString(R.string.msg_no_avail_network);
				return result;
			}

			try {
				boolean testMode = PrefsHelper.getInstance(context).pluginsTest();

				if (fromCache) {

					// A missing cache file leaves content null, which produces an empty site list
					// rather than an error.
					if (file.exists()) {
						StringBuilder sb = new StringBuilder();
						FileInputStream fis = new FileInputStream(file);
						BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
						for (;;) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}
							sb.append(line);
						}
						IOUtils.closeQuietly(reader);
						IOUtils.closeQuietly(fis);
						content = sb.toString();
					}

				} else {
					NetResponse r = null;
					boolean big5 = context.getResources().getBoolean(R.bool.big5);
					boolean toDownload = false;

					try {
						// With the big5 resource set, the first URL is tried with a 10 second
						// timeout and the second is the fallback; otherwise the order is reversed.
						// A socket timeout or unsuccessful response triggers the 30 second
						// fallback; other IO errors go straight to the catch below.
						String url = big5 ? SITE_URLS[0] : SITE_URLS[1];
						r = NetResponse
								.fetch(new MyRequest.Builder().url(url).build(), 10);
						toDownload = !r.isSuccessful();
					} catch (SocketTimeoutException e) {
						toDownload = true;
					}

					if (toDownload) {
						String url = big5 ? SITE_URLS[1] : SITE_URLS[0];
						// A timeout here is not caught and ends in the IOException branch with an
						// error message.
						r = NetResponse.fetch(new MyRequest.Builder().url(url).build(),
								30);
					}

					if (r != null) {
						// Only the response finally used is checked, and its message is reported
						// with the status code in parentheses.
						if (!r.isSuccessful()) {
							result.error = context.getString(R.string.msg_failed_to_load, r.getMessage() + " (" + r.getCode() + ")");
							return result;
						}

						content = r.getBody();
					}
				}

				if (!TextUtils.isEmpty(content)) {
					List<NovelSite> sites = JsonUtils.getSites(content);
					for (NovelSite i : sites) {
						// Outside plugin test mode hidden sites are dropped, and offline sites are
						// dropped only when downloaded; in test mode every parsed site is kept.
						// Example: a list of one hidden, one offline and one plain site shows two
						// sites from cache but one when downloaded.
						if (!testMode && (i.hidden || (i.offline && !fromCache))) {
							continue;
						}
						result.sites.add(i);
					}
				}

				if (fromCache) {
					SystemClock.sleep(250);
				}

				// With no sites the favorites query is skipped, so favorites stay empty.
				if (result.sites.isEmpty()) {
					return result;
				}

				Cursor c = context.getContentResolver().query(MyContract.Sites.CONTENT_URI, new String[] { "host", "_id" },
						"site_deleted=0", null, null);
				if (c != null) {
					c.getCount();
					try {
						while (c.moveToNext() && !c.isClosed()) {
							result.favorites.put(c.getString(0), c.getInt(1));
						}
					} finally {
						DBUtils.close(c);
					}
				}

			} catch (JsonSyntaxException | IOException e) {
				if (fromCache) {
					result.error = context.getString(R.string.msg_failed_to_load, e.getMessage());
				} else {
					result.error = context.getString(R.string.msg_failed_to_load, e.getMessage() + "\n\n"
							+ context.getString(R.string.msg_failed_to_load_site_faq));
				}
			}

			return result;
		}
	};

	@Override
	protected void onLoadFinished(int id, DataLoadResult data) {

		// Loader 1 stores its result in the retained fragment before any checks, so even an error
		// is shown again after recreation; any other id goes straight to applying favorites.
		switch (id) {
		case 1:
			hideProgress();
			setRefreshing(false);
			getRetainFragment(false).setResult(data);

			// Returning here skips setFavorites, so the adapter keeps its earlier favorite marks.
			if (data.error != null) {
				showMessage(data.error, false);
				return;
			}

			((MyAdapter) adapter).setSites(data.sites);

			if (adapter.isEmpty()) {
				if (PrefsHelper.getInstance(getContext()).offline_sites()) {
					showMessage(getString(R.string.msg_no_offline_sites), false);
					// Empty list in offline mode: after the message, message 1 shows the offline
					// notice dialog 250 ms later.
					handler.sendEmptyMessageDelayed(1, 250);
				} else {
					showMessage(getString(R.string.msg_no_sites), false);
				}
			}

			break;
		}

		((MyAdapter) adapter).setFavorites(data.favorites);
	}

	@Override
	protected void onRefreshRequested(boolean hasItemChecked) {
		super.onRefreshRequested(hasItemChecked);
		if (hasItemChecked) {
			getLoaderManager().restartLoader(2, null, this);
		}
	}

	@Override
	protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		UiUtils.setMenuItemVisible(menu, R.id.menu_new, true);
		return true;
	};

	@Override
	protected void initAdapter() {
		super.initAdapter();
		adapter.setLayout(!isGridMode(), 25);
	}

	@Override
	protected void onReload(boolean manually) {
		super.onReload(manually);
		resetState();
		// restartLoader drops any earlier loader 1 result, so the list is built again from
		// scratch.
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;

		switch (item.getItemId()) {
		// Flips the checkmark and stores the new value as the offline setting.
		case R.id.menu_offline_sites:
			b = !item.isChecked();
			item.setChecked(b);
			PrefsHelper.getInstance(getContext()).offline_sites(b);
			break;
		case R.id.menu_sites_source: {
			ChoiceDialog dlg = new ChoiceDialog(1008);
			// The current source index preselects a choice; the answer arrives in onChoiceSelected
			// under 1008.
			dlg.show(getFragmentManager(), SITE_URLS, PrefsUtils.getSitesSource(getContext()));
			break;
		}
		case R.id.menu_import: {
			FileManagerDialogFrag dlg = FileManagerDialogFrag.newInstance(true, 0);
			dlg.show(getFragmentManager());
			break;
		}

		// Removes the file that cache mode reads and import writes; a reload is triggered only in
		// offline mode, since download mode does not read it.
		case R.id.menu_clear_offline_sites: {
			Context ctx = getContext();
			File cacheDir = ctx.getCacheDir();
			File file = new File(cacheDir, "sites.json");
			FileUtils.delete(ctx, file);
			UiUtils.showMessage(getView(), getString(R.string.msg_clear_offline_sites_done));
			if (PrefsHelper.getInstance(ctx).offline_sites()) {
				onReload(true);
			}
			break;
		}

		case R.id.menu_faq: {
			OffSitesNotiDialog dlg = new OffSitesNotiDialog(2);
			dlg.show(getFragmentManager(), getString(R.string.msg_site_faq), null, R.string.btn_download);
			break;
		}

		default:
			b = super.onOptionsItemSelected(item);
			break;
		}

		return b;
	}

	@Subscribe
	public void onChoiceSelected(ChoiceDialog.Result result) {

		// which identifies the dialog and requestCode carries the chosen index. 1008 stores the
		// source and reloads only in download mode; 1009 opens the entry at that index in the
		// values array, so the download options and values arrays must stay parallel.
		switch (result.which) {
		case 1008:
			PrefsUtils.setSitesSource(getContext(), result.requestCode);
			if (!PrefsHelper.getInstance(getContext()).offline_sites()) {
				resetState();
				getLoaderManager().restartLoader(1, null, this);
			}
			break;
		case 1009: {
			String[] values = getResources().getStringArray(R.array.pref_plugins_download_values);
			Utils.openLink(getContext(), values[result.requestCode]);
		}
			break;
		}

	}

	@Subscribe
	public void onFileSelected(FileManagerDialogFrag.Result result) {
		if (!TextUtils.isEmpty(result.path)) {
			new ImportTask(getContext(), result.path).execute();
		}
	}

	@Subscribe
	public void onRecvEvent(OffSitesNotiDialog.Result result) {
		// Type 2 comes from the FAQ dialog and type 1 from the empty-offline notice; an unchecked
		// FAQ result opens the download choice (1009), a checked notice result turns offline mode
		// off.
		if (result.type == 2) {
			if (!result.checked) {
				ChoiceDialog dlg = new ChoiceDialog(1009);
				dlg.show(getFragmentManager(), getResources().getStringArray(R.array.pref_plugins_download_options));
			}
		} else if (result.checked) {
			PrefsHelper.getInstance(getContext()).offline_sites(false);
		}
	}

	/**
	 * Extracts sites.json from a chosen zip into the cache directory, returning null on success or
	 * a message on failure; success turns offline mode on and reloads so the imported list
	 * appears.
	 */
	private class ImportTask extends AsyncTask<Void, Void, String> {

		Context context;
		String zipPath;

		ImportTask(Context context, String zipPath) {
			this.context = context;
			this.zipPath = zipPath;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String msg = null;
			InputStream is = null;

			try {
				// Only the extension is checked here; the zip content counts as valid only if it
				// holds an entry named sites.json.
				if (!zipPath.endsWith(".zip")) {
					msg = context.getString(R.string.msg_fail_to_import_invalid_site_file);
					return msg;
				}

				File cacheDir = context.getCacheDir();
				File outputFile = new File(cacheDir, "sites.json");
				boolean imported = false;

				is = new FileInputStream(zipPath);
				ZipInputStream zis = new ZipInputStream(is);
				is = zis;
				// Because is now refers to the zip stream, the finally block closes it, and
				// closing a ZipInputStream also closes the file stream it wraps.
				ZipEntry ze;

				StringBuilder sb = new StringBuilder(1024);

				while ((ze = zis.getNextEntry()) != null) {
					try {
						if (ze.getName().equals("sites.json")) {
							// Each matching entry rewrites the cache file, so if several entries
							// are named sites.json the last one wins.
							sb.setLength(0);
							// Lines are joined without separators; JSON needs no line breaks
							// between tokens. The reader is left open because closing it would
							// close the zip stream mid-iteration.
							BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
							for (;;) {
								String line = reader.readLine();
								if (line == null) {
									break;
								}
								sb.append(line);
							}

							Writer writer = FileUtils.openWriter(context, outputFile);
							writer.write(sb.toString());
							writer.flush();
							IOUtils.closeQuietly(writer);

							imported = true;
						}
					} finally {
						// closeEntry skips any unread data so getNextEntry starts at the following
						// entry.
						zis.closeEntry();
					}
				}

				if (!imported) {
					msg = context.getString(R.string.msg_fail_to_import_invalid_site_file);
				}

			} catch (IOException e) {
				msg = context.getString(R.string.msg_failed_to_import, e.getMessage());
			} finally {
				IOUtils.closeQuietly(is);
			}

			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			onImportDone(result);
		}

		protected void onImportDone(String msg) {
			// Nothing happens if the fragment became inactive while the task ran.
			if (!isInactive()) {
				if (msg == null) {
					PrefsHelper.getInstance(getContext()).offline_sites(true);
					onReload(true);
				} else {
					Utils.showMessage(getActivity(), msg);
				}
			}
		}
	};

	@Override
	public void onPause() {
		// Undoes the three registrations made in onResume, so bus events, preference changes and
		// provider changes are handled only while resumed.
		Context context = getContext();
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
		context.getContentResolver().unregisterContentObserver(contentObserver);
		BusHelper.getInstance().unregister(this);

		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Syncs the checkmark with the stored preference each time the menu is prepared.
		boolean offlineMode = PrefsHelper.getInstance(getContext()).offline_sites();
		MenuItem item = menu.findItem(R.id.menu_offline_sites);
		if (item != null) {
			item.setChecked(offlineMode);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
		Context context = getContext();
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
		// Passing true also reports changes to URIs below the sites URI.
		context.getContentResolver().registerContentObserver(MyContract.Sites.CONTENT_URI, true, contentObserver);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only this key restarts loader 1 to rebuild the site list; other preference changes are
		// ignored.
		if (key.equals("prefs_sites_offline")) {
			resetState();
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A retained result is reused only when the view is restored from saved state and the
		// retained fragment holds a result; a first show or a lost result starts loader 1 fresh.
		boolean restore = hasSavedState();
		RetainFragment retain = getRetainFragment(true);

		if (restore && retain != null && retain.hasResult()) {
			DataLoadResult result = (DataLoadResult) retain.getResult();
			if (result.error != null) {
				showMessage(result.error, false);
			} else {
				((MyAdapter) adapter).setFavorites(result.favorites);
				((MyAdapter) adapter).restoreSites(result.sites);
				if (adapter.isEmpty()) {
					if (PrefsHelper.getInstance(getContext()).offline_sites()) {
						showMessage(getString(R.string.msg_no_offline_sites), false);
					} else {
						showMessage(getString(R.string.msg_no_sites), false);
					}
				}
			}
		} else {
			if (retain == null) {
				// Creating it now ensures a retained fragment exists before the load finishes and
				// stores into it.
				RetainFragment.create(getFragmentManager(), getRetainTag());
			}
			resetState();
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	/**
	 * A non-null error marks a failed load and is shown instead of the lists; favorites map each
	 * host to the _id of its provider row.
	 */
	static class DataLoadResult {
		List<NovelSite> sites = new ArrayList<NovelSite>();
		Map<String, Integer> favorites = new HashMap<String, Integer>();
		String error = null;
	}
}
