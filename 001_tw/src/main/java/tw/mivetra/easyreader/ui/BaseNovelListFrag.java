/*
 * Provides the shared base for novel list fragments. It turns item actions into choice, confirm
 * and edit dialogs, then routes each dialog result back by request code into database updates,
 * archive or cache tasks, and activity launches. Dialog results arrive over the event bus through
 * BusEventListener, which is registered only between onResume and onPause. Each handler except the
 * cover one ignores events while the fragment is not user visible. Database work runs on the app's
 * background executor, and subclass hooks such as onNovelChanged are called on the main executor.
 * The same request number can mean different things for different dialog kinds: 1005 is a choice
 * menu, a cache-removal confirmation and an add-by-URL edit.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.CmdGetCover;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.tasks.ArchiveTaskFragment;
import tw.mivetra.easyreader.tasks.CacheTaskFragmentNew;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelParseActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.viewmodel.event.ClearCacheEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;

/**
 * The fragment to show novel list
 */
public abstract class BaseNovelListFrag<T, V extends MyRecyclerAdapter> extends RecyclerLoaderFragment<T, V> implements MyRecyclerAdapter.OnItemSelectedListener {

	/**
	 * The host activity, set in onAttach and cleared in onDetach. showInterstitialAd does nothing
	 * while it is null.
	 */
	private OnIAdListener adListener;
	/**
	 * One instance is used so the same object is unregistered in onPause as was registered in
	 * onResume.
	 */
	private BusEventListener busListener = new BusEventListener();

	/**
	 * FavData is neither Parcelable nor Serializable, so confirmUnfavorite stores a list of these
	 * as JSON, and case 3002 of onConfirmResult reads it back with Gson. The field names act as
	 * the JSON keys.
	 */
	public static class FavData {
		String host;
		String name;
		String url;

		public FavData(int id, String h, String n, String u) {
			this.host = h;
			this.name = n;
			this.url = u;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throwing here makes attach fail at once, so adListener is set from onAttach until
		// onDetach.
		if (!(context instanceof OnIAdListener)) {
			throw new IllegalArgumentException("Activity is not implement OnIAdListener");
		}
		adListener = (OnIAdListener) context;
	}

	@Override
	public void onDetach() {
		adListener = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		// While paused the listener is unregistered, so dialog results and clicks posted in that
		// time never reach this fragment.
		BusHelper.getInstance().unregister(busListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(busListener);
	}

	//@formatter:off
	protected final void confirmUnfavorite(FavData... fd) {
		Bundle b = new Bundle();
		// Case 3002 of onConfirmResult parses this string back into FavData to get the URLs and
		// folders to remove.
		b.putString("_favdata", JsonUtils.toJson(new ArrayList<>(Arrays.asList(fd))));
		final String msg = getString(R.string.msg_unfav_selected_items, fd.length) ;
		if (isAdded()) {
			final ConfirmDialog dialog = new ConfirmDialog(3002, b);
			dialog.showMessage(getParentFragmentManager(), msg);
		}
	}
	
	protected final void hideSelectedNovels(ArrayList<Integer> ids) {
		// The hide runs in the background, and action mode may close before the database update
		// finishes.
		NovelApp.getAThreadExecutor().execute(() -> hideNovels(ids));
		if (PrefsUtils.exitActionModeAfterAction(getContext())) {
			finishActionMode();
		}
	}

	protected final void unhideSelectedNovels(ArrayList<Integer> ids) {
		NovelApp.getAThreadExecutor().execute(() -> unhideNovels(ids));
		if (PrefsUtils.exitActionModeAfterAction(getContext())) {
			finishActionMode();
		}
	}

	protected final void confirmRemoveLastReadLog(int logid) {
		// A single log id is wrapped in a one-element list so it shares the multi-item
		// confirmation and case 1003 of onConfirmResult.
		ArrayList<Integer> ids = new ArrayList<>(1);
		ids.add(logid);
		confirmRemoveLastReadLogs(ids);
	}
	
	protected final void confirmRemoveLastReadLogs(ArrayList<Integer> ids) {
		Bundle b = new Bundle();
		b.putIntegerArrayList("_ids", ids);
		final String msg = getString(R.string.msg_remove_selected_items_lastreadlogs, ids.size());
		if (isAdded()) {
			final ConfirmDialog dialog = new ConfirmDialog(1003, b);
			dialog.showMessage(getParentFragmentManager(), msg);
		}
	}
	
	protected final void hideSelectedLastReadLogs(ArrayList<Integer> ids) {
		NovelApp.getAThreadExecutor().execute(() -> hideLastReadLogs(ids));
		if (PrefsUtils.exitActionModeAfterAction(getContext())) {
			finishActionMode();
		}
	}
	
	protected final void unhideSelectedLastReadLogs(ArrayList<Integer> ids) {
		NovelApp.getAThreadExecutor().execute(() -> unhideLastReadLogs(ids));
		if (PrefsUtils.exitActionModeAfterAction(getContext())) {
			finishActionMode();
		}
	}
	
	protected final void confirmRemoveReadLogs(ArrayList<String> urls) {
		Bundle b = new Bundle();
		// The entries may be novel names or web URLs. Case 1004 of onConfirmResult splits them by
		// an "http" prefix.
		b.putStringArray("_strs", urls.toArray(new String[0]));
		final String msg = getString(R.string.msg_remove_selected_items_readlogs, urls.size());
		if (isAdded()) {
			ConfirmDialog dialog = new ConfirmDialog(1004, b);
			dialog.showMessage(getParentFragmentManager(), msg);
		}
	}
	
	protected final void confirmRemoveCached(ArrayList<String> urls) {
		Bundle b = new Bundle();
		// Case 1005 of onConfirmResult deletes the cache records and starts CacheTaskFragmentNew
		// on these same strings.
		b.putStringArray("_strs", urls.toArray(new String[0]));
		final String msg = getString(R.string.msg_remove_selected_items_cached, urls.size());
		if (isAdded()) {
			ConfirmDialog dialog = new ConfirmDialog(1005, b);
			dialog.showMessage(getParentFragmentManager(), msg);
		}	
	}
	
	protected final void confirmArchiveNovels(ArrayList<String> fns) {
		Bundle b = new Bundle();
		// Uses the plural key "_folders". Case 1015 of onChoiceResult uses it when present and
		// otherwise falls back to the single "_folder" from showArchiveOptions.
		b.putStringArray("_folders", fns.toArray(new String[0]));
		// The order matters: index 0 archives and index 1 removes the archive, and case 1015 sets
		// EXTRA_IS_DELETE from which == 1.
		ArrayList<String> options = new ArrayList<>(2);
		options.add(getString(R.string.menu_archive));
		options.add(getString(R.string.menu_remove_archive));
		if (isAdded()) {
			ChoiceDialog cd = new ChoiceDialog(1015, b);
			cd.show(getParentFragmentManager(), options.toArray(new String[0]));
		}
	}

    protected final void openWebNovelForDownload(String site, String name, String url, int fid) {
		Intent intent = new Intent(getContext(), WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", site);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		intent.putExtra("tw.mivetra.easyreader.URL", url);
		// Unlike openWebNovel, this passes the favorite id and a download flag. Both openers show
		// the interstitial ad after starting the activity.
		intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_ID", fid);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_IS_DOWNLOAD", true);
		startActivity(intent);
		showInterstitialAd();
	}
	
	protected final void openWebNovel(String site, String name, String url) {
		Context context = getContext();
		Intent intent = new Intent(context, WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", site);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		intent.putExtra("tw.mivetra.easyreader.URL", url);
		startActivity(intent);
		showInterstitialAd();
	}

	protected final void openNovelIntro(String site, String name, String url) {
		Context context = getContext();
		Intent intent = new Intent(context, WebContentActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", site);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		PluginsHelper ph = PluginsHelper.getInstance(context);
		// The intro page URL is derived by the plugin helper from the site and the novel URL, and
		// it replaces the novel URL in the extras.
		String intro = ph.getIntroUrl(site, url);
		intent.putExtra("tw.mivetra.easyreader.URL", intro);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_INTRO", true);
		startActivity(intent);
	}

	protected final void showAddNovelByUrlDialog() {
		if (isAdded()) {
			// The edit result comes back as EditDialog request 1005, which onEditResult checks as
			// a URL before it opens WebNovelParseActivity.
			EditDialog dialog = new EditDialog(1005, null);
			dialog.show(getParentFragmentManager(), null, getString(R.string.label_hint_url));
		}
	}
	
	private void showArchiveOptions(String site, String name, String url) {
		PrefsHelper prefs = PrefsHelper.getInstance(getContext());
		String root = prefs.dLFolder();
		String fullPath = IOUtils.getNovelFolder(getContext(), root, site, name, url);
		// When an archive already exists, the user chooses between re-archiving and removing it.
		// Otherwise archiving starts straight away with EXTRA_IS_DELETE false.
		if (ZipUtils.hasArchive(fullPath)) {
			Bundle b = new Bundle();
			b.putString("_folder", fullPath);
			ArrayList<String> options = new ArrayList<>(2);
			options.add(getString(R.string.menu_archive));
			options.add(getString(R.string.menu_remove_archive));
			if (isAdded()) {
				ChoiceDialog cd = new ChoiceDialog(1015, b);
				cd.show(getParentFragmentManager(), options.toArray(new String[0]));
			}
		} else {
			Bundle extras = new Bundle();
			extras.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{ fullPath });
			extras.putBoolean("tw.mivetra.easyreader.EXTRA_IS_DELETE", false);
			if (isAdded()) {
				ArchiveTaskFragment.create(getParentFragmentManager(), extras);
			}
		}
	}

	protected final void showTagOptions(final int id, final String tag) {
		if (tag == null) {
			// if tag is null, that means there's no tag yet, always add
			showEditDialog(id, null, 1001);
		} else {
			// With an existing tag, index 0 edits it and index 1 removes it, as handled in case
			// 1003 of onChoiceResult.
			ArrayList<String> options = new ArrayList<>(2);
			options.add(getString(R.string.menu_edit_tag));
			options.add(getString(R.string.menu_remove_tag));
			Bundle b = new Bundle();
			b.putInt("_id", id);
			b.putString("_tag", tag);
			if (isAdded()) {
				ChoiceDialog cd = new ChoiceDialog(1003, b);
				cd.show(getParentFragmentManager(), options.toArray(new String[0]));
			}
		}
	}

	protected final void showSearchOtherSitesDialog(final String site, final String novel) {
		// Case 1004 of onChoiceResult treats index 1 of this array as "search all sites", so the
		// array order must match.
		String[] options = getResources().getStringArray(R.array.search_other_sites_options);
		Bundle b = new Bundle();
		b.putString("_host", site);
		b.putString("_name", novel);
		if (isAdded()) {
			final ChoiceDialog dialog = new ChoiceDialog(1004, b);
			dialog.show(getParentFragmentManager(), options);
		}
	}

	protected final void showInterstitialAd() {
		if (adListener == null) {
			return;
		}
		adListener.showInterstitialAd();
	}

	public void onItemClick(ClickEvent event) {
	}

	public void onItemPopup(PopupEvent event) {
	}

	@Override
	public void onSelectionCountChanged(int count) {
		// Deselecting the last item drops the count to 0 and closes action mode instead of showing
		// a zero title.
		if (count == 0) {
			finishActionMode();
		} else {
			setActionModeTitle(count);
		}
	}

	private void hideLastReadLogs(ArrayList<Integer> ids) {
		MyDatabase.getInstance(getContext()).dlNovelDao().hideLastReadLogs(getContext(), ids);
	}

	private void unhideLastReadLogs(ArrayList<Integer> ids) {
		MyDatabase.getInstance(getContext()).dlNovelDao().unhideLastReadLogs(getContext(), ids);
	}

	@TargetApi(21)
	private void handlePickedFile(Intent data) {
		Uri uri = data.getData();
		DocumentFile f = DocumentFile.fromSingleUri(getContext(), uri);
		String path = FileUtils.getPath(getContext(), f.getUri(), false, true);
		// mOpenDataBundle holds the host and url copied in case 1011 of onChoiceResult. If it is
		// null, or the URI gives no file path, the import is abandoned with an error toast.
		if (mOpenDataBundle == null || path == null) {
			UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
		} else {
			// Taking persistable read permission keeps the picked document readable by this app
			// after this session ends.
			getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			importFileInBackground(mOpenDataBundle.getString("_host"), mOpenDataBundle.getString("_url"), path);
		}
	}

	private void importFileInBackground(String site, String url, String uri) {
		Executor executor = NovelApp.getAThreadExecutor();
		executor.execute(() -> copyImportedFile(site, url, uri));
	}

	/**
	 * Runs on a worker thread. It returns silently if there is no target file or the source is
	 * missing or a directory. An IOException leaves success false and shows an error toast, so
	 * onNovelChanged is posted to the main thread only after a successful copy.
	 */
	private void copyImportedFile(String site, String url, String uri) {
		// The destination file for the novel. A null result means there is nowhere to copy to.
		File f = IOUtils.getNovelFile(getContext(), site, url, false);
		if (f == null) {
			return;
		}
		FileObj obj = new FileObj(getContext(), f);
		boolean success = false;
		try {
			// Content URIs are read through the ContentResolver, while plain paths are opened as
			// files.
			if (FileUtils.isContentUri(uri)) {
				InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(uri));
				success = obj.copyFrom(inputStream);
			} else {
				FileObj obj2 = new FileObj(getContext(), new File(uri));
				// A missing source or a directory returns before success is set, so there is
				// neither a toast nor a change notification.
				if (!obj2.exists() || obj2.isDirectory()) {
					return;
				}
				success = obj.copyFrom(obj2.getInputStream());
			}
		} catch (IOException e) {
			// The fragment may have been detached while this worker ran, so the context is checked
			// and the toast uses the application context.
			Context ctx = getContext();
			if (ctx != null) {
				NovelApp.mainExecutor().execute(() -> UiUtils.showToast(ctx.getApplicationContext(), R.string.toast_msg_unexpected_error));
			}
		}
		if (success) {
			Executor executor = NovelApp.mainExecutor();
			// Posting to the main executor makes the subclass onNovelChanged hook run on the main
			// thread.
			executor.execute(() -> notifyNovelChangedAfterImport(site, url));
		}
	}

	private void notifyNovelChangedAfterImport(String site, String url) {
		onNovelChanged(site, url);
	}

	protected void onNovelChanged(String site, String url) {
	}

	protected void onFavDataRemoved(List<FavData> items) {
	}
	
	protected void onArchiveTaskDone() {
	}

	private void hideNovels(ArrayList<Integer> ids) {
		MyDatabase.getInstance(getContext()).dlNovelDao().hideNovels(getContext(), ids);
	}

	private void unhideNovels(ArrayList<Integer> ids) {
		MyDatabase.getInstance(getContext()).dlNovelDao().unhideNovels(getContext(), ids);
	}

	private void showEditDialog(final int id, final String text, final int type) {
		String hint = null;

		// The type picks the hint. 1001 is a tag, 1004 an author and 1006 a title with an empty
		// hint, and any other type returns without a dialog.
		switch (type) {
		case 1001:
			hint = getString(R.string.label_hint_tag);
			break;
		case 1004:
			hint = getString(R.string.label_hint_author);
			break;
		case 1006:
			hint = "";
			break;
		default:
			return;

		}
		Bundle b = new Bundle();
		// The id travels in "_id", which updateAuthor, updateTag and updateTitle read back after
		// the edit.
		b.putInt("_id", id);

		if (isAdded()) {
			EditDialog dialog = new EditDialog(type, b);
			dialog.show(getParentFragmentManager(), text, hint);
		}
	}

	public void onChoiceResult(ChoiceDialog.Result result) {
		final Bundle extras = result.data;

		switch (result.requestCode) {

		case 1005:
			String site = extras.getString("_host");
			String name = extras.getString("_name");
			String url = extras.getString("_url");
			boolean fav = extras.getBoolean("_fav", false);
			int which = result.which;

			PluginsHelper ph = PluginsHelper.getInstance(getContext());
			// The normalized URL is computed once because both the share and the open-in-browser
			// options use it.
			final String nurl = ph.getNovelUrl(url);

			// For a favorite, indexes 0 to 3 are edit author, choose file, rename and archive. For
			// example, which 5 becomes 1 after the shift and opens the URL, while which 2 renames
			// and then becomes -2, which matches no common option.
			if (fav) {
				switch (which) {
				case 0:
					showEditDialog(extras.getInt("_favid"), extras.getString("_author", null), 1004);
					break;
				case 1:
					ArrayList<String> chooseActions = new ArrayList<>(2);
					chooseActions.add(getString(R.string.menu_select_file));
					chooseActions.add(getString(R.string.menu_reset));
					if (isAdded()) {
						// The extras are passed on unchanged so case 1011 can read "_host" and
						// "_url".
						ChoiceDialog openfileActions = new ChoiceDialog(1011, extras);
						openfileActions.show(getParentFragmentManager(), chooseActions.toArray(new String[0]));
					}
					break;
				case 2:
					showEditDialog(extras.getInt("_favid"), extras.getString("_title", null), 1006);
					break;
				case 3:
					showArchiveOptions(site, name, url);
					break;
				}
				// favorites have four extra options in front of the common ones
				which = which - 4;
			}

			switch (which) {
			case 0:
				AppUtils.shareUrl(getContext(), name, nurl);
				break;

			case 1:
				if (!ToolUtils.openUrl(getContext(), nurl)) {
					UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
				}
				break;
			}
			break;

		case 1011:
			final String fileSite = extras.getString("_host");
			final String fileUrl = extras.getString("_url");
			which = result.which;
			switch (which) {
			case 0:
				// A copy of the extras is kept in the field so handlePickedFile can still find the
				// host and url when the picker returns. Icepick saves it across recreation.
				mOpenDataBundle = new Bundle();
				mOpenDataBundle.putAll(extras);
				Intent intent = FileManangerUtil.createImageIntentWithArgs(this, 9102, extras);
				if (intent != null) {
					// When the helper returns a null intent, nothing is launched and
					// mOpenDataBundle simply stays set.
					fileChooserLauncher.launch(intent);
				}
				break;
			case 1:
				// Reset deletes the imported file in the background. deleteCachedFile then
				// notifies onNovelChanged.
				NovelApp.getAThreadExecutor().execute(() -> deleteCachedFile(fileSite, fileUrl));
				break;
			}
			break;

		case 1003:
			int id = extras.getInt("_id");
			which = result.which;
				switch (which) {
				case 0:
					showEditDialog(id, extras.getString("_tag"), 1001);
					break;
				case 1:
					NovelApp.getAThreadExecutor().execute(() -> removeTag(id));
					break;
				}
			break;

		case 1004:
			site = extras.getString("_host");
			name = extras.getString("_name");
			Intent intent = new Intent(getContext(), NovelSiteSearchActivity.class);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", true);
			// Index 1 of the search options means search all sites, and any other index searches
			// without that flag.
			intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", result.which == 1 ? true : false);
			intent.putExtra("tw.mivetra.easyreader.SITE", site);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_KEYWORD", name);
			startActivity(intent);
			break;

		case 1015:
			final String path = extras.getString("_folder");
			final String[] paths = extras.getStringArray("_folders");
			Bundle bundle = new Bundle();
			// A null "_folders" means the request came from showArchiveOptions for one novel, so
			// its single "_folder" is wrapped in an array.
			if (paths == null) {
				bundle.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{path});
			} else {
				bundle.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", paths);
			}
			bundle.putBoolean("tw.mivetra.easyreader.EXTRA_IS_DELETE", result.which == 1 ? true : false);
			if (isAdded()) {
				ArchiveTaskFragment.create(getParentFragmentManager(), bundle);
			}
			if (PrefsUtils.exitActionModeAfterAction(getContext())) {
				finishActionMode();
			}
			break;
		}
	}

	/**
	 * The change notification is posted even when there was no file to delete, so the list
	 * refreshes either way.
	 */
	private void deleteCachedFile(String site, String url) {
		File file = IOUtils.getNovelFile(getContext(), site, url, false);
		if (file != null && file.exists()) {
			file.delete();
		}
		Executor executor = NovelApp.mainExecutor();
		executor.execute(() -> notifyNovelChangedAfterRemoval(site, url));
	}

	private void notifyNovelChangedAfterRemoval(String site, String url) {
		onNovelChanged(site, url);
	}

	public void onConfirmResult(ConfirmDialog.Result result) {
		final Context context = getContext();
		final Bundle args = result.data;

		// A negative or cancelled confirmation does nothing for every request code.
		if (!result.positive) {
			return;
		}

		int requestCode = result.requestCode;
		Bundle extras;

		switch (requestCode) {
		case 3002:
			String json = args.getString("_favdata");
			Gson gson = new GsonBuilder().create();
			// The anonymous TypeToken subclass captures the full generic type, so Gson builds
			// FavData objects rather than generic maps.
			Type type = new TypeToken<ArrayList<FavData>>() {
			}.getType();
			final ArrayList<FavData> favDatas = gson.fromJson(json, type);
			final ArrayList<String> urls = new ArrayList<>(favDatas.size());
			for (FavData fd : favDatas) {
				urls.add(fd.url);
			}
			Executor executor = NovelApp.getAThreadExecutor();
			executor.execute(() -> MyDatabase.getInstance(context).dlNovelDao().removeFavorites(context, urls));
			String msg = getString(R.string.msg_unfav_selected_items_done, urls.size());
			UiUtils.showSnackbar(getView(), msg);
			// The hook runs at once, before the background removal of the favorites has finished.
			onFavDataRemoved(favDatas);

			// check if auto remove downloaded chapters
			if (PrefsUtils.removeDownloadedOnUnfav(context)) {
				String root = PrefsHelper.getInstance(context).dLFolder();
				if (root == null) {
					break;
				}
				ArrayList<String> paths = new ArrayList<>();
				for (FavData fd : favDatas) {
					String path = IOUtils.getNovelFolder(context, root, fd.host, fd.name, fd.url);
					if (path == null) {
						continue;
					}
					paths.add(path);
				}
				if (!paths.isEmpty()) {
					executor = NovelApp.getAThreadExecutor();
					// Cache records for the folders are cleared in the background, while
					// CacheTaskFragmentNew removes the folders and reports with the "_done_msg"
					// count.
					executor.execute(() -> MyDatabase.getInstance(context).cacheDao().deleteCachesInFolders(paths));
					extras = new Bundle();
					extras.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", paths.toArray(new String[0]));
					extras.putBoolean("tw.mivetra.easyreader.EXTRA_DIALOG", false);
					extras.putBoolean("tw.mivetra.easyreader.EXTRA_POST_EVENT", false);
					extras.putString("_done_msg", getString(R.string.msg_remove_selected_items_cached_done, paths.size()));
					if (isAdded()) {
						CacheTaskFragmentNew.create(getParentFragmentManager(), extras);
					}
				}
			}
			finishActionMode();
			break;

		case 1004:
			final String[] strs = args.getStringArray("_strs");
			executor = NovelApp.getAThreadExecutor();
			executor.execute(() -> {
				final List<String> narr = new ArrayList<String>();
				final List<String> uarr = new ArrayList<String>();
				for (String str : strs) {
					// For example, a string beginning with "http" is removed from the web read
					// logs by URL, and any other string is removed from the novel read logs by
					// name.
					if (str.startsWith("http")) {
						uarr.add(str);
					} else {
						narr.add(str);
					}
				}
				MyDatabase.getInstance(context).novelReadLogDao().removeByNames(narr);
				MyDatabase.getInstance(context).webReadLogDao().removeByUrls(context, uarr.toArray(new String[0]));
			});
			// The snackbar count comes from the request itself and is shown before the background
			// removal finishes.
			msg = getString(R.string.msg_remove_selected_items_readlogs_done, strs.length);
			UiUtils.showSnackbar(getView(), msg);
			if (PrefsUtils.exitActionModeAfterAction(context)) {
				finishActionMode();
			}
			break;

		case 1005:
			final String[] cachedStrs = args.getStringArray("_strs");
			executor = NovelApp.getAThreadExecutor();
			// The cache records are deleted in the background, and the same strings are handed to
			// CacheTaskFragmentNew.
			executor.execute(() -> MyDatabase.getInstance(context).cacheDao().deleteCaches(cachedStrs));
			extras = new Bundle();
			extras.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", cachedStrs);
			extras.putString("_done_msg", getString(R.string.msg_remove_selected_items_cached_done, cachedStrs.length));
			if (isAdded()) {
				CacheTaskFragmentNew.create(getParentFragmentManager(), extras);
			}
			if (PrefsUtils.exitActionModeAfterAction(context)) {
				finishActionMode();
			}
			break;

		case 1003:
			final ArrayList<Integer> ids = args.getIntegerArrayList("_ids");
			executor = NovelApp.getAThreadExecutor();
			executor.execute(() -> MyDatabase.getInstance(context).dlNovelDao().removeLastReadLogs(context, ids));
			msg = getString(R.string.msg_remove_selected_items_lastreadlogs_done, ids.size());
			UiUtils.showSnackbar(getView(), msg);

			if (PrefsUtils.exitActionModeAfterAction(getContext())) {
				finishActionMode();
			}
			break;
		case 1014:
			String zpath = args.getString("_archive");
			final String appfolder = args.getString("_name");
			extras = new Bundle();
			// The unarchive flag with the "_name" folder tells ArchiveTaskFragment to extract the
			// single archive path.
			extras.putBoolean("tw.mivetra.easyreader.EXTRA_IS_UNARCHIVE", true);
			extras.putString("tw.mivetra.easyreader.NAME", appfolder);
			extras.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{zpath});
			if (isAdded()) {
				ArchiveTaskFragment.create(getParentFragmentManager(), extras);
			}
			break;
		}
	}

	public void onEditResult(EditDialog.Result result) {
		final Bundle extras = result.data;

		switch (result.requestCode) {
		case 1004:
			NovelApp.getAThreadExecutor().execute(() -> updateAuthor(extras, result));
			break;
		case 1001:
			NovelApp.getAThreadExecutor().execute(() -> updateTag(extras, result));
			break;
		case 1005:
			// Empty input is ignored. Input must match Patterns.WEB_URL and also start with an
			// explicit http or https scheme, so a bare host name with no scheme gets the
			// invalid-URL toast.
			if (!TextUtils.isEmpty(result.text)) {
				if (!Patterns.WEB_URL.matcher(result.text).matches()) {
					UiUtils.showToast(getContext(), R.string.msg_fail_to_parse_url_data);
				} else {
					// The text is lowercased only for the scheme check, and the original text is
					// what gets passed to the activity.
					final String lurl = result.text.toLowerCase();
					if (!lurl.startsWith("http://") && !lurl.startsWith("https://")) {
						UiUtils.showToastText(getContext(), getString(R.string.msg_invalid_url, result.text));
					} else {
						Intent intent = new Intent(getContext(), WebNovelParseActivity.class);
						intent.putExtra("tw.mivetra.easyreader.URL", result.text);
						startActivity(intent);
					}
				}
			}
			break;

		case 1006:
			NovelApp.getAThreadExecutor().execute(() -> updateTitle(extras, result));
			break;
		}
	}

	private void updateAuthor(Bundle args, EditDialog.Result result) {
		int id = args.getInt("_id");
		// Empty text removes the author rather than storing an empty string. updateTitle and
		// updateTag follow the same pattern, resetting the title or removing the tag.
		if (TextUtils.isEmpty(result.text)) {
			MyDatabase.getInstance(getContext()).dlNovelDao().removeAuthor(getContext(), id);
		} else {
			MyDatabase.getInstance(getContext()).dlNovelDao().updateAuthor(getContext(), id, result.text);
		}
	}

	private void updateTitle(Bundle args, EditDialog.Result result) {
		int id = args.getInt("_id");
		if (TextUtils.isEmpty(result.text)) {
			MyDatabase.getInstance(getContext()).dlNovelDao().resetTitle(getContext(), id);
		} else {
			MyDatabase.getInstance(getContext()).dlNovelDao().updateTitle(getContext(), id, result.text);
		}
	}

	private void updateTag(Bundle args, EditDialog.Result result) {
		int id = args.getInt("_id");
		if (TextUtils.isEmpty(result.text)) {
			MyDatabase.getInstance(getContext()).dlNovelDao().removeTag(getContext(), id);
		} else {
			MyDatabase.getInstance(getContext()).dlNovelDao().updateTag(getContext(), id, result.text);
		}
	}

	private void removeTag(int id) {
		MyDatabase.getInstance(getContext()).dlNovelDao().removeTag(getContext(), id);
	}

	/**
	 * This field is package-private so the Icepick helper in the same package can save and restore
	 * it.
	 */
	Bundle mOpenDataBundle = null;
	/**
	 * Registering while the field is initialized happens during construction, before the fragment
	 * starts, which the Activity Result API requires.
	 */
	private final ActivityResultLauncher<Intent> fileChooserLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileChooserResult);

	private void onFileChooserResult(ActivityResult result) {
		// A cancelled or failed pick does nothing and leaves mOpenDataBundle as it was.
		if (result.getResultCode() == Activity.RESULT_OK) {
			handlePickedFile(result.getData());
		}
	}

	private class BusEventListener {
		@Subscribe
		public void getCoverResult(CmdGetCover cover) {
			onNovelChanged(cover.host, cover.novelurl);
		}

		@Subscribe
		public void onCacheClearDone(ClearCacheEvent.Result result){
			if (!getUserVisibleHint()) {
				return;
			}
			UiUtils.showSnackbar(getView(), result.message);
		}

		@Subscribe
		public void onChoiceSelected(ChoiceDialog.Result result) {
			// Only the visible fragment handles a result, so dialog results are not handled twice
			// when several list fragments are resumed at once.
			if (!getUserVisibleHint()) {
				return;
			}
			onChoiceResult(result);
		}

		@Subscribe
		public void onClickEvent(ClickEvent event) {
			if (!getUserVisibleHint()) {
				return;
			}
			// In action mode a tap toggles selection instead of opening the item.
			if (isActionModeActive()) {
				adapter.setSelected(event.position, event.checked);
			} else {
				onItemClick(event);
			}
		}

		@Subscribe
		public void onConfirm(ConfirmDialog.Result result) {
			if (!getUserVisibleHint()) {
				return;
			}
			onConfirmResult(result);
		}

		@Subscribe
		public void onEdit(EditDialog.Result result) {
			if (!getUserVisibleHint()) {
				return;
			}
			onEditResult(result);
		}

		@Subscribe
		public void onEvent(ArchiveTaskFragment.Result result) {
			if (!getUserVisibleHint()) {
				return;
			}
			// The checks run in order: error, then archive removal, then unarchive, then archive.
			// onArchiveTaskDone runs afterwards in every case, errors included.
			if (result.err) {
				UiUtils.showToastText(getContext(), result.errmsg);
			} else if (result.deleted) {
				UiUtils.showSnackbar(getView(), getString(R.string.msg_remove_archive_done));
			} else if (result.unarchived) {
				String msg = getString(R.string.msg_unarchive_done, result.file);
				UiUtils.showSnackbar(getView(), msg);
			} else {
				UiUtils.showSnackbar(getView(), getString(R.string.msg_archived));
			}
			
			onArchiveTaskDone();
		}

		@Subscribe
		public void onFileSelected(FileChooseEvent.Result result) {
			// Like the other handlers, only the visible instance imports the file when the path
			// is non-empty.
			if (!getUserVisibleHint()) {
				return;
			}
			if (TextUtils.isEmpty(result.path)) {
				return;
			}
			final String site = result.extras.getString("_host");
			final String url = result.extras.getString("_url");
			importFileInBackground(site, url, result.path);
		}

		@Subscribe
		public void onLongClickEvent(LongClickEvent event) {
			if (!getUserVisibleHint()) {
				return;
			}
			if (!isSelectionEnabled()) {
				return;
			}
			// A long press starts action mode when needed. If toggling leaves nothing selected,
			// action mode is closed again.
			if (!isActionModeActive()) {
				startActionMode2();
			}
			adapter.setSelected(event.position, event.checked);
			if (adapter.getSelectedPositions().isEmpty()) {
				finishActionMode();
			}
		}

		@Subscribe
		public void onPopupEvent(PopupEvent event) {
			if (!getUserVisibleHint()) {
				return;
			}
			// Item popups are suppressed while action mode is active so the popup cannot act
			// during a selection.
			if (isActionModeActive()) {
				return;
			}
			onItemPopup(event);
		}
	}
}
//@formatter:on
