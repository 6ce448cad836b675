/*
 * Base for novel list screens that turns bus events (clicks, long clicks, popups) into selection
 * changes or subclass hooks, and dialog results into favorite, read-log, cache and archive
 * operations. Each dialog is built with a numeric id and a Bundle of extras, and its result
 * returns over the bus to onConfirmResult, onChoiceResult or onEditResult, which switch on that id
 * and read the same extras back. Database writes run on the background executor, while snackbars
 * and selection exit happen at once on the calling thread. The bus listener is registered only
 * between onResume and onPause.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.CmdGetCover;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.filemanager.FileManangerUtil;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.DLNovelsHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.provider.ReadLogsHelper;
import tw.mivetra.easyreader.tasks.ArchiveTaskFragment;
import tw.mivetra.easyreader.tasks.CacheTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelParseActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;

public abstract class BaseNovelListFragNew<T, V extends MyRecyclerAdapter> extends RecyclerLoaderFragment<T, V>
		implements MyRecyclerAdapter.OnItemSelectedListener {

	/**
	 * Set in onAttach from the hosting activity and cleared in onDetach, so it is null whenever
	 * the fragment is detached.
	 */
	private OnIAdListener adListener;
	private BusEventListener busListener = new BusEventListener();
	/**
	 * Holds the extras of the cover-choice dialog (including "_host" and "_url") while the system
	 * image picker is open, so importChosenFile can still find them when the result arrives; the
	 * Icepick helper keeps it across recreation.
	 */
	Bundle mOpenDataBundle=null;

	protected final void showUrlInputDialog() {
		// Id 1005 routes the entered text to the URL branch of onEditResult.
		EditDialog dlg = new EditDialog(1005,null);
		dlg.show(getFragmentManager(), null, getString(R.string.label_hint_url));
	}

	protected final void notifyAdListener() {
		if (adListener == null) {
			return;
		}

		adListener.showAd();
	}

	/**
	 * Position 0 ends selection mode; any other position is passed to updateSelection.
	 */
	@Override
	public void onItemSelected2(int pos) {
		if (pos==0) {
			finishSelection();
			return;
		} else {
			updateSelection(pos);
		}
	}

	/**
	 * The paths travel in the dialog extras as "_strs" and are read back by case 1004 of
	 * onConfirmResult.
	 */
	protected final void confirmRemoveReadLogs(ArrayList<String> sels) {
		Bundle b = new Bundle();
		b.putStringArray("_strs", sels.toArray(new String[0]));
		String msg = getString(R.string.msg_remove_selected_items_readlogs, sels.size());

		ConfirmDialog dlg = new ConfirmDialog(1004,b);
		dlg.show(getFragmentManager(), msg);
	}

	protected final void confirmRemoveLastReadLog(int favid) {
		ArrayList<Integer> ids = new ArrayList<>(1);
		ids.add(favid);
		confirmRemoveLastReadLogs(ids);
	}

	/**
	 * Sets the completed flag on the given favorites in the background; the auto-exit check runs
	 * right away and does not wait for the write to finish.
	 */
	protected final void addFavorites(ArrayList<Integer> favids) {
		NovelApp.getBackgroundExecutor().execute(() -> {
			FavoritesHelper favHelper = new FavoritesHelper(getContext());
			Integer[] favids1 = favids.toArray(new Integer[0]);
			favHelper.setCompleted(true, favids1);
		});

		if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
			finishSelection();
		}
	}

	protected final void removeFavorites(ArrayList<Integer> favids) {
		NovelApp.getBackgroundExecutor().execute(() -> {
			FavoritesHelper favHelper = new FavoritesHelper(getContext());
			Integer[] favids1 = favids.toArray(new Integer[0]);
			favHelper.setCompleted(false, favids1);
		});

		if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
			finishSelection();
		}
	}

	/**
	 * Same pattern as addFavorites, but sets the subscribed flag instead of the completed flag.
	 */
	protected final void markFavorites(ArrayList<Integer> favids) {
		NovelApp.getBackgroundExecutor().execute(() -> {
			FavoritesHelper favHelper = new FavoritesHelper(getContext());
			favHelper.setSubscribed(true, favids.toArray(new Integer[0]));
		});

		if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
			finishSelection();
		}
	}

	protected final void unmarkFavorites(ArrayList<Integer> favids) {
		NovelApp.getBackgroundExecutor().execute(() -> {
			FavoritesHelper favHelper = new FavoritesHelper(getContext());
			favHelper.setSubscribed(false, favids.toArray(new Integer[0]));
		});

		if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
			finishSelection();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9102 is the request code passed to FileManangerUtil.pickImage in the cover-choice branch
		// of onChoiceResult; any other code goes to the parent class.
		if (requestCode == 9102) {
			if ( resultCode == Activity.RESULT_OK ) {
				importChosenFile(data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The hosting activity must implement OnIAdListener, otherwise attaching fails with an
		// exception.
		if ( !(context instanceof OnIAdListener) ) {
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
		// Unregistering here means dialog results and click events posted while paused are not
		// handled by this fragment.
		BusHelper.getInstance().unregister(busListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(busListener);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void importChosenFile(Intent data) {
		Uri uri = data.getData();
		DocumentFile doc = DocumentFile.fromSingleUri(getContext(), uri);

		// Converts the picked document Uri into a path string that importNovelFile can either open
		// as a Uri or treat as a plain file.
		String path = FileUtils.getPath(getContext(), doc.getUri(), false, true);

		// A null bundle means the picker result arrived without a matching cover-choice request.
		if ( mOpenDataBundle==null||path==null ) {
			UiUtils.toast(getContext(), R.string.toast_msg_unexpected_error);
			return;
		}

		// The "_url" value is passed as the second argument, so the cover file is keyed by host
		// and novel URL, matching the reset branch in onChoiceResult.
		importNovelFile(mOpenDataBundle.getString("_host"), mOpenDataBundle.getString("_url"), path);
	}

	protected final void showOtherSitesChoice(String host, String name) {
		String[] items = getResources().getStringArray(R.array.search_other_sites_options);

		Bundle b = new Bundle();
		b.putString("_host", host);
		b.putString("_name", name);

		// Uses ChoiceDialog id 1004, which onChoiceResult maps to a site search; which 1 searches
		// all sites, any other choice only the other sites.
		ChoiceDialog dlg = new ChoiceDialog(1004, b);
		dlg.show(getFragmentManager(), items);
	}

	/**
	 * Copies the chosen image into the cover file for host and name, then calls
	 * onNovelCacheUpdated on the main thread only when the copy succeeds.
	 */
	private void importNovelFile(String host, String name, String path) {
		NovelApp.getBackgroundExecutor().execute(() -> {
			Context c = getContext();
			File f = IOUtils.getCoverFile(c, host, name, false);
			// No cover file location means nothing is copied and no callback is made.
			if (f == null) {
				return;
			}

			boolean success = false;
			// Content Uris are read through a stream; an IOException leaves success false, so the
			// callback is skipped quietly.
			if ( FileUtils.isUri(path) ) {
				try {
					InputStream is = FileUtils.openInputStream(BaseNovelListFragNew.this.getContext(), Uri.parse(path));
					success = FileUtils.copyStream(BaseNovelListFragNew.this.getContext(), is, f);
				} catch (IOException e) {
					// ignore
				}
			} else {
				File f1 = new File(path);

				// A missing, unreadable or directory path ends the task without any callback or
				// message.
				if (!(f1.exists() && f1.canRead() && !f1.isDirectory())) return;

				if (FileUtils.copyFile(getContext(), f1, f)) {
					success = true;
				}
			}

			if (success) {
				NovelApp.mainExecutor().execute(() -> {
					onNovelCacheUpdated(host, name);
				});
			}
		});
	}

	protected final void confirmRemoveLastReadLogs(ArrayList<Integer> sels) {
		Bundle b = new Bundle();
		b.putIntegerArrayList("_ids", sels);
		String msg = getString(R.string.msg_remove_selected_items_lastreadlogs, sels.size());

		// Id 1003 routes a confirmed result to clearLastChapter in onConfirmResult.
		ConfirmDialog dlg = new ConfirmDialog(1003,b);
		dlg.show(getFragmentManager(), msg);
	}

	public void onConfirmResult(ConfirmDialog.Result rst) {
		final Context c = getContext();

		final Bundle b = rst.extras;
		// A cancelled dialog does nothing, whichever id it carries.
		if (!rst.confirmed) {
			return;
		}

		switch (rst.dialogId) {
			case 1005:
				// Case 1005 comes from confirmRemoveCached: the paths are removed from the
				// download records and a CacheTaskFragment is started to clear the cached files
				// themselves.
				final String[] novelurls = b.getStringArray("_strs");

				NovelApp.getBackgroundExecutor().execute(() -> {
					new DLNovelsHelper(getContext()).deleteByPaths(novelurls);
				});

				Bundle b1 = new Bundle();
				b1.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", novelurls);
				CacheTaskFragment.create(getFragmentManager(), b1);

				if ( PrefsUtils.isAutoExitSelection(c) ) {
					finishSelection();
				}

				break;
			case 1004:
				final String[] novelurls1 = b.getStringArray("_strs");
				NovelApp.getBackgroundExecutor().execute(() -> {
					ReadLogsHelper helper = new ReadLogsHelper(c);
					helper.deleteReadLogs(novelurls1);
				});

				// The count shown is the number of paths requested, shown before the background
				// delete has run.
				UiUtils.showSnackbar(getView(), getString(R.string.msg_remove_selected_items_readlogs_done, novelurls1.length));

				if ( PrefsUtils.isAutoExitSelection(c) ) {
					finishSelection();
				}

				break;
			// Case 3002 comes from confirmUnfavorite: the extras hold a JSON list of FavData,
			// which is turned back into objects to collect the URLs to remove.
			case 3002:
                final String data = b.getString("_favdata");
                ArrayList<FavData> dataAll= (ArrayList<FavData>) new GsonBuilder().create().fromJson(data, new TypeToken<ArrayList<FavData>>() {
                }.getType());
				final ArrayList<String> urls = new ArrayList<>(dataAll.size());
				for (FavData f:dataAll) {
					urls.add(f.url);
				}
				NovelApp.runInBackground(new Runnable() {
					@Override
					public void run() {
						FavoritesHelper helper = new FavoritesHelper(c);
						String[] urls1 = urls.toArray(new String[0]);
						helper.removeFavorites(urls1);
					}
				});

				String msg = getString(R.string.msg_unfav_selected_items_done, urls.size());
				UiUtils.showSnackbar(getView(), msg);

                // When cache removal on unfavorite is enabled, each novel's download folder is
                // also cleared; folders that IOUtils cannot resolve are skipped.
                if (PrefsUtils.isRemoveCacheOnUnfav(c)) {
                    final String df = PrefsHelper.getInstance(c).dLFolder();
                    // Without a download folder this returns from the whole method, so the
                    // finishSelection call below is not reached.
                    if (df==null) return;

					final ArrayList<String> paths = new ArrayList<>();
                    for (FavData f:dataAll) {
                        String path = IOUtils.getNovelFolder(c, df, f.host, f.name, f.url);
						if (path==null) continue;

						paths.add(path);
                    }

					if (!paths.isEmpty()) {
						NovelApp.runInBackground(new Runnable() {
							@Override
							public void run() {
								new DLNovelsHelper(c).deleteByPaths(paths.toArray(new String[0]));
							}
						});

						Bundle b22 = new Bundle();
						b22.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", paths.toArray(new String[0]));
						// These two flags are turned off for this cleanup, unlike the plain cache
						// removal in case 1005, which leaves the task's defaults.
						b22.putBoolean("tw.mivetra.easyreader.EXTRA_DIALOG",false);
						b22.putBoolean("tw.mivetra.easyreader.EXTRA_POST_EVENT",false);
						CacheTaskFragment.create(getFragmentManager(), b22);
					}

                }

				finishSelection();

				break;
			case 1014:
				// Case 1014 starts an unarchive task for the single archive named in the extras.
				final String n = b.getString("_archive");
				final String name = b.getString("_name");

				Bundle b2 = new Bundle();
				b2.putBoolean("tw.mivetra.easyreader.EXTRA_IS_UNARCHIVE", true);
				b2.putString("tw.mivetra.easyreader.NAME", name);
				b2.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{n});
				ArchiveTaskFragment.create(getFragmentManager(), b2);
				break;
			case 1003:
				// Case 1003 comes from confirmRemoveLastReadLogs and clears the stored last
				// chapter of each favorite id.
				final ArrayList<Integer> favids = b.getIntegerArrayList("_ids");
				NovelApp.getBackgroundExecutor().execute(() -> {
					FavoritesHelper helper = new FavoritesHelper(c);
					helper.clearLastChapter(favids.toArray(new Integer[0]));
				});

				String msg1 = getString(R.string.msg_remove_selected_items_lastreadlogs_done, favids.size());
				UiUtils.showSnackbar(getView(), msg1);

				if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
					finishSelection();
				}
				break;
		}
	}

	/**
	 * Id 1005 routes a confirmed result to the cached-file removal in onConfirmResult.
	 */
	protected final void confirmRemoveCached(ArrayList<String> sels) {
		Bundle b = new Bundle();
		b.putStringArray("_strs", sels.toArray(new String[0]));
		String msg = getString(R.string.msg_remove_selected_items_cached, sels.size());
		ConfirmDialog dlg = new ConfirmDialog(1005,b);
		dlg.show(getFragmentManager(), msg);
	}

	private void showArchiveChoice(final String host, final String name, String url) {
		String df = PrefsHelper.getInstance(getContext()).dLFolder();
		String folder = IOUtils.getNovelFolder(getContext(), df, host, name, url);
		// With an existing archive the user chooses between archiving again and removing it
		// (dialog 1015); otherwise archiving starts at once with delete turned off.
		if ( ZipUtils.hasArchive(folder) ) {
			Bundle b = new Bundle();
			b.putString("_folder", folder);

			ArrayList<String> menus = new ArrayList<>(2);
			menus.add(getString(R.string.menu_archive));
			menus.add(getString(R.string.menu_remove_archive));

			ChoiceDialog dlg = new ChoiceDialog(1015,b);
			dlg.show(getFragmentManager(), menus.toArray(new String[0]));
		} else {
			Bundle b = new Bundle();
			b.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{folder});
			b.putBoolean("tw.mivetra.easyreader.EXTRA_IS_DELETE", false);
			ArchiveTaskFragment.create(getFragmentManager(), b);
		}
	}

	public void onChoiceResult(ChoiceDialog.Result rst) {
		final Bundle b = rst.extras;

		switch (rst.dialogId) {
			// Case 1003 is the tag menu from showTagChoice: 0 edits the tag, 1 clears it.
			case 1003:
				final int favid = b.getInt("_id");
				switch (rst.which) {
					case 0:
						String tag = b.getString("_tag");
						showEditDialog(favid, tag, 1001);
						break;
					case 1:
						NovelApp.getBackgroundExecutor().execute(() -> {
							FavoritesHelper helper = new FavoritesHelper(getContext());
							helper.clearTag(favid);
						});
						break;
				}
				break;
			// Case 1011 is the cover menu opened from case 1005: 0 picks an image file, 1 deletes
			// the current cover file and refreshes the item.
			case 1011:
				final String host =b.getString("_host");
				final String novelurl = b.getString("_url");
				switch (rst.which) {
					case 0:
						// A copy of the extras is kept so importChosenFile can read host and URL
						// when the picker result arrives in onActivityResult.
						mOpenDataBundle = new Bundle();
						mOpenDataBundle.putAll(b);
						FileManangerUtil.pickImage(BaseNovelListFragNew.this, 9102, b);
						break;
					case 1:
						NovelApp.getBackgroundExecutor().execute(() -> {
							File f = IOUtils.getCoverFile(getContext(), host, novelurl, false);
							if (f!=null&&f.exists()) {
								FileUtils.deleteFile(getContext(), f);
							}
							// The refresh is posted even when there was no cover file to delete.
							NovelApp.mainExecutor().execute(() -> {
								onNovelCacheUpdated(host, novelurl);
							});
						});
						break;
				}
				break;
			case 1004:
				final String host1 = b.getString("_host");
				final String name1 = b.getString("_name");
				Intent intent1 = new Intent(getContext(),NovelSiteSearchActivity.class);
				intent1.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES",true);
				intent1.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL",rst.which==1);
				intent1.putExtra("tw.mivetra.easyreader.SITE",host1);
				intent1.putExtra("tw.mivetra.easyreader.EXTRA_KEYWORD",name1);
				startActivity(intent1);
				break;
			// Case 1005 is the item menu. For a favorite, which 0 to 3 edit the author, change the
			// cover, edit the alias or archive; after the shift, 0 shares and 1 opens the URL.
			// Example: which 5 on a favorite becomes idx 1 and opens the URL, while which 1 on a
			// non-favorite does the same.
			case 1005:
				final String name = b.getString("_name");
				final String novelurl1 = b.getString("_url");
				boolean fav = b.getBoolean("_fav", false);
				Context c = getContext();
				int idx = rst.which;
				// The plugin helper turns the stored novel URL into the URL used for sharing and
				// opening in a browser.
				String url1 = PluginsHelper.getInstance(c).getNovelUrl(novelurl1);
				if (fav) {
					final int id = b.getInt("_favid");
					String favHost = b.getString("_host");
					switch (idx) {
						case 0:
							showEditDialog(id, b.getString("_author", null), 1004);
							break;
						case 1:
							ArrayList<String> menus = new ArrayList<>(2);
							menus.add(getString(R.string.menu_select_file));
							menus.add(getString(R.string.menu_reset));
							ChoiceDialog dlg = new ChoiceDialog(1011, b);
							dlg.show(getFragmentManager(), menus.toArray(new String[0]));
							break;
						case 2:
							String title = b.getString("_title", null);
							showEditDialog(id, title, 1006);
							break;
						case 3:
							showArchiveChoice(favHost, name, novelurl1);
							break;
					}
					// favorites get four extra options ahead of the common ones
					idx -= 4;
				}

				switch (idx) {
					case 0:
						AppUtils.share(c, name, url1);
						break;
					case 1:
						ToolUtils.openUrl(c, url1);
						break;
				}

				break;
			// Case 1015 comes from either archive menu; a "_folders" array from a multi-selection
			// takes precedence over the single "_folder", and which 1 means remove the archive.
			case 1015:
				final String folder = b.getString("_folder");
				final String[] folders = b.getStringArray("_folders");
				Bundle b2 = new Bundle();
				if ( folders==null) {
					b2.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{folder});
				} else {
					b2.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", folders);
				}
				b2.putBoolean("tw.mivetra.easyreader.EXTRA_IS_DELETE", rst.which==1);
				ArchiveTaskFragment.create(getFragmentManager(), b2);

				if ( PrefsUtils.isAutoExitSelection(getContext()) ) {
					finishSelection();
				}

				break;
		}
	}
	/**
	 * Edit results for tag (1001), author (1004) and alias (1006) clear the field when the text is
	 * empty and store it otherwise; 1005 is the URL entry.
	 */
	public void onEditResult(EditDialog.Result rst) {
		Bundle b = rst.extras;
		switch (rst.dialogId) {
			case 1001:
				NovelApp.getBackgroundExecutor().execute(() -> {
					int favid = b.getInt("_id");
					FavoritesHelper helper = new FavoritesHelper(getContext());
					if ( TextUtils.isEmpty(rst.text) ) {
						helper.clearTag(favid);
					} else {
						helper.updateTag(favid, rst.text);
					}
				});
				break;
			case 1004:
				NovelApp.getBackgroundExecutor().execute(new Runnable() {
					@Override
					public void run() {
						int favid = b.getInt("_id");
						FavoritesHelper helper = new FavoritesHelper(getContext());
						if ( TextUtils.isEmpty(rst.text) ) {
							helper.clearAuthor(favid);
						} else {
							helper.updateAuthor(favid, rst.text);
						}
					}
				});
				break;
			case 1006:
				NovelApp.getBackgroundExecutor().execute(new Runnable() {
					@Override
					public void run() {
						int favid = b.getInt("_id");
						FavoritesHelper helper = new FavoritesHelper(getContext());
						if ( TextUtils.isEmpty(rst.text) ) {
							helper.clearAlias(favid);
						} else {
							helper.setAlias(favid, rst.text);
						}
					}
				});
				break;
			case 1005:
				if (TextUtils.isEmpty(rst.text)) return;

				if ( !Patterns.WEB_URL.matcher(rst.text).matches() ) { // fast checking
					UiUtils.toast(getContext(), R.string.msg_fail_to_parse_url_data);
					return;
				}

				String lower = rst.text.toLowerCase();
				if (!(lower.startsWith("http://") || lower.startsWith("https://"))) {
					UiUtils.toastMessage(getContext(), getString(R.string.msg_invalid_url, rst.text));
					return;
				}

                Intent intent = new Intent(getContext(), WebNovelParseActivity.class);
                intent.putExtra("tw.mivetra.easyreader.URL", rst.text);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Multi-selection version of showArchiveChoice: it always offers the archive/remove menu and
	 * passes the folders as "_folders".
	 */
	protected final void showArchiveFoldersChoice(ArrayList<String> sels) {
		Bundle b = new Bundle();

		b.putStringArray("_folders", sels.toArray(new String[0]));
		ArrayList<String> menus = new ArrayList<>(2);
		menus.add(getString(R.string.menu_archive));
		menus.add(getString(R.string.menu_remove_archive));

		ChoiceDialog dlg = new ChoiceDialog(1015,b);
		dlg.show(getFragmentManager(), menus.toArray(new String[0]));
	}

	/**
	 * Hooks with empty bodies for subclasses; they are called from the bus listener and the cover
	 * import.
	 */
	protected void onArchiveTaskFinished() {}

	public void onItemClick(ClickEvent event) {}
	public void onItemPopup(PopupEvent event) {}
	protected void onNovelCacheUpdated(String host, String url) {}

	protected final Favorite getFavorite(String key, Map<String, Favorite> pairs) {
		// A null or empty map gives null without a lookup.
		if ( pairs==null||pairs.isEmpty() ) return null;
		return pairs.get(key);
	}

	protected final void addFavorite(final String host, final String name, final String url, final String site) {
		FavAddRunnable r = new FavAddRunnable(getContext(), host, name, url, site);
		NovelApp.runInBackground(r);
	}

	protected final void confirmUnfavorite(FavData...datas) {
		Bundle b = new Bundle();
		// Only the host, name and url fields of FavData end up in the JSON, because the favid
		// argument is not stored; case 3002 reads these three back.
		b.putString("_favdata", JsonUtils.toJson(new ArrayList<>(Arrays.asList(datas))));
		String msg = getString(R.string.msg_unfav_selected_items, datas.length);
		ConfirmDialog dlg = new ConfirmDialog(3002, b);
		dlg.show(getFragmentManager(), msg);
	}

	protected final void openNovelForDownload(String host, String name, String url, int favid) {
		Intent intent = new Intent(getContext(), WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", host);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		intent.putExtra("tw.mivetra.easyreader.URL", url);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_ID", favid);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_IS_DOWNLOAD", true);
		startActivity(intent);

		// The ad listener is notified after each novel is opened, both for download and for
		// viewing.
		notifyAdListener();
	}

	protected final void openNovelView(String host, String name, String url, boolean cached) {
		Context c = getContext();
		Intent intent = new Intent(c, WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", host);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		intent.putExtra("tw.mivetra.easyreader.URL", url);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_VIEW_CACHED", cached);
		startActivity(intent);

		notifyAdListener();
	}

	protected final void openNovelIntro(String host, String name, String url) {
		Context c = getContext();
		Intent intent = new Intent(c, WebContentActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", host);
		intent.putExtra("tw.mivetra.easyreader.NAME", name);
		// The intro URL is taken from the plugin helper for this host rather than the raw novel
		// URL.
		url = PluginsHelper.getInstance(c).getIntroUrl(host,url);
		intent.putExtra("tw.mivetra.easyreader.URL", url);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_INTRO", true);
		startActivity(intent);
	}

	/**
	 * Types 1001 and 1004 get a hint, 1006 an empty one, and any other type returns without
	 * showing a dialog; the favorite id goes in the extras as "_id".
	 */
	private void showEditDialog(int favid, String text, int type) {
		String hint = "";
		switch (type) {
			case 1001:
				hint = getString(R.string.label_hint_tag);
				break;
			case 1004:
				hint = getString(R.string.label_hint_author);
				break;
			case 1006:
				break;
			default:
				return;
		}

		Bundle b = new Bundle();
		b.putInt("_id", favid);
		EditDialog dlg = new EditDialog(type, b);
		dlg.show(getFragmentManager(), text, hint);
	}

	protected final void showTagChoice(int favid, String tag) {
		// With no tag there is nothing to remove, so the edit dialog opens at once instead of the
		// two-item menu.
		if (tag == null) {
			showEditDialog(favid, null, 1001);
		} else {
			ArrayList<String> menus = new ArrayList<>(2);
			menus.add(getString(R.string.menu_edit_tag));
			menus.add(getString(R.string.menu_remove_tag));

			Bundle b = new Bundle();
			b.putInt("_id", favid);
			b.putString("_tag", tag);

			ChoiceDialog dlg = new ChoiceDialog(1003, b);
			dlg.show(getFragmentManager(), menus.toArray(new String[0]));
		}
	}

	/**
	 * Receives bus events for this fragment while it is resumed; the getUserVisibleHint checks
	 * make only the fragment the user can see react when several instances are resumed at once.
	 */
	private class BusEventListener {
		@Subscribe
		public void onFileSelected(FileChooseEvent.Result rst) {
			// An empty path from the file chooser means the choice was cancelled, so nothing is
			// imported.
			if (TextUtils.isEmpty(rst.path)) return;

			String host = rst.extras.getString("_host");
			String url = rst.extras.getString("_url");

            importNovelFile(host, url, rst.path);
		}

		@Subscribe
		public void getCoverResult(CmdGetCover rst) {
			onNovelCacheUpdated(rst.host, rst.novelurl);
		}

		@Subscribe
		public void onClickEvent(ClickEvent event) {
			if (!getUserVisibleHint()) return;

			// In selection mode a tap toggles the item instead of opening it.
			if (isInSelection()) {
				adapter.toggleItem(event.position,event.item);
				return;
			}

			onItemClick(event);
		}

		@Subscribe
		public void onLongClickEvent(LongClickEvent event) {
			if (!getUserVisibleHint()) return;
			if ( !canSelect() ) return;

			if (!isInSelection()) {
				startSelection();
			}

			adapter.toggleItem(event.position,event.item);

			if (adapter.getSelections().isEmpty()) {
				finishSelection();
			}

		}

		@Subscribe
		public void onPopupEvent(PopupEvent event) {
			if (!getUserVisibleHint()) return;

			if (isInSelection()) {
				return;
			}

			onItemPopup(event);
		}

		@Subscribe
		public void onConfirm(ConfirmDialog.Result rst) {
			if (!getUserVisibleHint()) return;
			onConfirmResult(rst);
		}

		@Subscribe
		public void onEdit(EditDialog.Result rst) {
			if (!getUserVisibleHint()) return;
			onEditResult(rst);
		}

		@Subscribe
		public void onChoiceSelected(ChoiceDialog.Result rst) {
			if (!getUserVisibleHint()) return;
			onChoiceResult(rst);
		}

		@Subscribe
		public void onCacheClearDone(CacheTaskFragment.Result rst) {
			if (!getUserVisibleHint()) return;
			// A count of zero produces no message.
			if (rst.count==0) {
				return;
			}

			UiUtils.showSnackbar(getView(), getString(R.string.msg_remove_selected_items_cached_done, rst.count));
		}

		@Subscribe
		public void onEvent(ArchiveTaskFragment.Result rst) {
			if (!getUserVisibleHint()) return;
			if (rst.err) {
                UiUtils.toastMessage(getContext(), rst.errmsg);
			} else {
				if ( rst.deleted ) {
					String msg = getString(R.string.msg_remove_archive_done);
					UiUtils.showSnackbar(getView(), msg);
				} else if ( rst.unarchived ) {
					String msg = getString(R.string.msg_unarchive_done, rst.file);
					UiUtils.showSnackbar(getView(), msg);
				}  else {
					String msg = getString(R.string.msg_archived);
					UiUtils.showSnackbar(getView(), msg);
				}
			}

			onArchiveTaskFinished();
		}

	}

	/**
	 * Carries the favorite fields into the background executor and adds the favorite there, using
	 * the Context captured when it was built.
	 */
	class FavAddRunnable implements Runnable {

		Context c;
		String host;
		String name;
		String url;
		String site;

		FavAddRunnable(Context c, String host, String name, String url, String site) {
			this.c = c;
			this.host = host;
			this.name = name;
			this.url = url;
			this.site = site;
		}

		@Override
		public void run() {

			Context c1 = c;
			FavoritesHelper helper = new FavoritesHelper(c1);
			helper.addFavorite(host, name, url, site);
		}
	}

	/**
	 * Serialized to JSON by confirmUnfavorite and parsed back with Gson in case 3002 of
	 * onConfirmResult.
	 */
	public static class FavData {
		String host;
		String name;
		String url;
		public FavData(int favid, String host, String name, String url) {
			this.host = host;
			this.name = name;
			this.url = url;
		}
	}
}
