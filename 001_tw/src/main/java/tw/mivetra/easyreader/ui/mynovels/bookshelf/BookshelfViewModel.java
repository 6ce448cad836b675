/*
 * Backs a bookshelf list of local novels: one folder's contents when a path argument is given, the
 * root shelf otherwise, or search results in search mode. onStart must run before getNovels,
 * because it creates the DAOs and derives sourceNovels from searchQuery or sortSelection;
 * getNovels then wraps sourceNovels in mergedNovels, whose updates pass through publishNovels for
 * sorting and empty-state text. User actions raise dialog or open events for the view, and
 * confirmed actions run DAO and file work on the background executor. The sort choice travels as
 * option * 10 + order in sortSelection, and pickerActive stays set from a picker launch until its
 * result is handled.
 */
package tw.mivetra.easyreader.ui.mynovels.bookshelf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalNovelDao;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.data.LocalReadLogDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.OnlineDownloadService;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModelOld;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;

public class BookshelfViewModel extends ActionModeViewModelOld<LocalNovelLog> {

	/**
	 * Both DAOs are assigned in onStart, so every background task that uses them relies on onStart
	 * having run.
	 */
	private LocalNovelDao novelDao;
	private LocalReadLogDao readLogDao;

	/**
	 * Set to true when a reset reload or rescan starts; publishNovels sets it back to false.
	 */
	public final ObservableBoolean loading = new ObservableBoolean(false);

	/**
	 * Stays null while loading or when the list has items; publishNovels fills it only for an
	 * empty result.
	 */
	public final ObservableField<String> emptyMessage = new ObservableField<>();

	/**
	 * Only publishNovels sets this to true, and only for an empty, non-search root shelf.
	 */
	public final ObservableBoolean emptyActionVisible = new ObservableBoolean(false);

	public final ObservableField<String> sortInfo = new ObservableField<>();

	private final boolean fromActivity;
	private final boolean isSearch;
	private final String path;
	private final int myNovelsIdx;

	/**
	 * Drives sourceNovels in search mode, while sortSelection drives it otherwise; onStart picks
	 * one of the two.
	 */
	private final MutableLiveData<String> searchQuery = new MutableLiveData<>();
	/**
	 * Holds option * 10 + order; for example, option 1 with order 0 is stored as 10.
	 */
	private final MutableLiveData<Integer> sortSelection = new MutableLiveData<>();
	private MutableLiveData<List<LocalNovelLog>> sourceNovels;
	/**
	 * Created lazily by getNovels; holds the sorted list, or null while a reset reload is in
	 * progress.
	 */
	private MediatorLiveData<List<LocalNovelLog>> mergedNovels;

	/**
	 * Carries the choices from the sort-option dialog to the sort-order dialog; applySortChange
	 * resets both to -1 once a change is saved.
	 */
	private int pendingSortOption;
	private int pendingSortOrder;

	private final SingleLiveEvent<Bundle> choiceDialogEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Bundle> confirmDialogEvent = new SingleLiveEvent<>();
	private final SnackbarMessage snackbarMessage = new SnackbarMessage();
	private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();

	private final SingleLiveEvent<Void> folderPickEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> filePickEvent = new SingleLiveEvent<>();

	private final SingleLiveEvent<LocalNovelLog> epubOpenEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<LocalNovelLog> largeTxtOpenEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<LocalNovelLog> txtOpenEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<LocalNovelLog> folderOpenEvent = new SingleLiveEvent<>();

	/**
	 * While true, reloadIfIdle does nothing, so a reload cannot run while a picker is open or its
	 * import is still pending.
	 */
	private boolean pickerActive;

	@Override
	protected List<LocalNovelLog> getCurrentNovels() {
		// Returns null until getNovels has created mergedNovels.
		return mergedNovels.getValue();
	}

	/**
	 * Missing argument keys give false for the flags, 0 for the index and null for path, which
	 * means root mode.
	 */
	public BookshelfViewModel(Context context, Bundle args) {
		super(context);
		pickerActive = false;
		fromActivity = args.getBoolean("ARGUMENT_FROM_ACTIVITY");
		path = args.getString("ARGUMENT_PATH");
		isSearch = args.getBoolean("ARGUMENT_IS_SEARCH");
		myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
	}

	void startFilePick() {
		// The flag is set before the event fires, so a reloadIfIdle triggered while the picker is
		// showing is ignored.
		pickerActive = true;
		filePickEvent.call();
	}

	void startFolderPick() {
		pickerActive = true;
		folderPickEvent.call();
	}

	@Override
	public String getPath(LocalNovelLog novel) {
		return novel.path;
	}

	public boolean isFolderMode() {
		// Folder mode needs a non-empty path; both null and "" count as root.
		return !TextUtils.isEmpty(path);
	}

	public boolean isFromActivity() {
		return fromActivity;
	}

	public boolean isMyNovelsIdx(int idx) {
		return myNovelsIdx == idx;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		// Returns the last path segment, e.g. "/books/fantasy" gives "fantasy", and "" when there
		// is no path.
		return path == null ? "" : new File(path).getName();
	}

	public LiveData<Bundle> getChoiceEvent() {
		return choiceDialogEvent;
	}

	public LiveData<Bundle> getConfirmDialogEvent() {
		return confirmDialogEvent;
	}

	public SnackbarMessage getSnackbarMessage() {
		return snackbarMessage;
	}

	public SingleLiveEvent<String> getMessageEvent() {
		return messageEvent;
	}

	public SingleLiveEvent<Void> getFilePickEvent() {
		return filePickEvent;
	}

	public SingleLiveEvent<Void> getFolderPickEvent() {
		return folderPickEvent;
	}

	SingleLiveEvent<LocalNovelLog> getEpubOpenEvent() {
		return epubOpenEvent;
	}

	SingleLiveEvent<LocalNovelLog> getLargeTxtOpenEvent() {
		return largeTxtOpenEvent;
	}

	SingleLiveEvent<LocalNovelLog> getTxtOpenEvent() {
		return txtOpenEvent;
	}

	SingleLiveEvent<LocalNovelLog> getFolderOpenEvent() {
		return folderOpenEvent;
	}

	public void showImportOptions() {
        ChoiceDialog.Builder b = new ChoiceDialog.Builder(BookshelfFrag.DIALOG_IMPORT_OPTIONS,
                getStringArray2(R.array.bookshelf_import_options));
        choiceDialogEvent.o(b.build());
    }

	public void confirmClearReadLogs() {
		// The wording depends only on folder mode; the clearing itself runs in clearAllReadLogs
		// after confirmation.
		String msg = isFolderMode() ?
				getString(R.string.msg_clear_folder_read_logs) :
				getString(R.string.msg_clear_all_bookshelf_read_logs);
		ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_CLEAR_READ_LOGS);
		b.setMessage(msg);
		confirmDialogEvent.o(b.build());
	}

	public void confirmClearImported() {
		// Asks only when the shelf has entries; a null or empty list produces no dialog.
		if (mergedNovels.getValue() != null && !mergedNovels.getValue().isEmpty()) {
			String msg = isFolderMode() ? getString(R.string.msg_clear_import_novels_in_folder) :
					getString(R.string.msg_clear_import_novels);
			ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_CLEAR_IMPORTED);
			b.setMessage(msg);
			confirmDialogEvent.o(b.build());
		}
	}

	void confirmDeleteFiles() {
		// With nothing selected, the action mode is closed instead of asking; the two methods
		// below follow the same rule.
		if (getSelectedCount() == 0) {
			finishActionMode();
			return;
		}
		String msg = getString(R.string.msg_delete_selected_files, getSelectedCount());
		ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_DELETE_FILES);
		b.setMessage(msg);
		confirmDialogEvent.o(b.build());
	}

	void confirmRemoveReadLogs() {
		if (getSelectedCount() == 0) {
			finishActionMode();
			return;
		}
		String msg = getString(R.string.msg_remove_selected_items_readlogs, getSelectedCount());
		ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_REMOVE_READ_LOGS);
		b.setMessage(msg);
		confirmDialogEvent.o(b.build());
	}

	void confirmRemoveImported() {
		if (getSelectedCount() == 0) {
			finishActionMode();
			return;
		}
		String msg = getString(R.string.msg_remove_selected_imported_novels, getSelectedCount());
		ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_REMOVE_IMPORTED);
		b.setMessage(msg);
		confirmDialogEvent.o(b.build());
	}

	/**
	 * Last step of the two-dialog sort flow: showSortDialog, then setSortOption, then this method.
	 */
	void setSortOrder(int order) {
		pendingSortOrder = order;
		applySortChange();
	}

	void setSortOption(int option) {
		// The order dialog is preselected with the order that showSortDialog read from
		// preferences.
		pendingSortOption = option;
		ChoiceDialog.Builder b = new ChoiceDialog.Builder(BookshelfFrag.DIALOG_SORT_ORDER,
				getStringArray2(R.array.sorting_order_options));
		b.setSelectedIndex(pendingSortOrder);
		choiceDialogEvent.o(b.build());
	}

	void showSortDialog() {
		// Seeding both pending values from preferences lets applySortChange detect an unchanged
		// choice and skip the reload.
		pendingSortOption = PrefsUtils.getBookshelfSortOption(getContext());
		pendingSortOrder = PrefsUtils.getBookshelfSortOrder(getContext());
		ChoiceDialog.Builder b = new ChoiceDialog.Builder(BookshelfFrag.DIALOG_SORT_OPTION,
				getStringArray2(R.array.bookshelf_sorting_options));
		b.setSelectedIndex(pendingSortOption);
		choiceDialogEvent.o(b.build());
	}

	public LiveData<List<LocalNovelLog>> getNovels() {
		// The first call builds the mediator and starts loading: a folder that is the download
		// folder is rescanned from disk, any other non-search view is reloaded from the DAO, and
		// search mode waits for a query. sourceNovels must already exist, so onStart has to come
		// first.
		if (mergedNovels == null) {
			mergedNovels = new MediatorLiveData<>();
			mergedNovels.addSource(sourceNovels, input -> publishNovels(input));

			if (!isSearch()) {
				boolean handled = false;
				if (isFolderMode() && AppUtils.isDownloadFolder(getContext(), path)) {
					rescanFolder();
					handled = true;
				}

				if (!handled) {
					reload(true);
				}
			}
		}

		return mergedNovels;
	}

	public void reloadIfIdle() {
		// Skipped while a picker is active; otherwise this reloads without clearing the current
		// list.
		if (pickerActive) return;
		reload(false);
	}

	public void rescanFolder() {
		// Folder mode closes selection, clears the list and shows loading before rescanning on the
		// background thread; the root shelf has no folder to scan, so it just reloads.
		if (isFolderMode()) {
			finishActionMode();
			mergedNovels.o(null);
			loading.set(true);
			emptyMessage.set(null);
			NovelApp.getBackgroundExecutor().execute(this::rescanInBackground);
		} else {
			reload(true);
		}
	}

	void clearAllReadLogs() {
		// The snackbar is raised right after the task is queued, without waiting for the DAO call
		// to finish.
		NovelApp.getBackgroundExecutor().execute(this::clearReadLogsData);
		String msg = isFolderMode() ? getString(R.string.msg_clear_folder_read_logs_done) :
				getString(R.string.msg_clear_all_bookshelf_read_logs_done);
		snackbarMessage.o(msg);
	}

	void clearImportedNovels() {
		NovelApp.getBackgroundExecutor().execute(this::clearImportedNovelsData);
		String msg = isFolderMode() ? getString(R.string.msg_clear_import_novels_in_folder_done) :
				getString(R.string.msg_clear_import_novels_done);
		snackbarMessage.o(msg);
	}

	void removeSelectedReadLogs() {
		// size is used only as the capacity for destIds, which removeSelectedReadLogsData fills on
		// the background thread.
		int size = getSelectedCount();

		ArrayList<String> destIds = new ArrayList<>(size);
		HashMap<String, LocalNovelLog> deletes = getSelectedItems();
		if (deletes == null) return;

		NovelApp.getBackgroundExecutor().execute(() -> removeSelectedReadLogsData(deletes, destIds));
		String msg = getString(R.string.msg_remove_selected_items_readlogs_done, getSelectedCount());
		snackbarMessage.o(msg);
		// Whether selection ends after removal is a preference, unlike the imported-novel removal,
		// which always ends it.
		if (PrefsUtils.shouldFinishActionModeAfterRemoval(getContext())) {
			finishActionMode();
		}
	}

	void removeSelectedImported() {
		// The count is read before the task is queued and the action mode ends, and that captured
		// value is passed to both the task and the message.
		int size = getSelectedCount();

		HashMap<String, LocalNovelLog> deletes = getSelectedItems();
		if (deletes == null) return;

		NovelApp.getBackgroundExecutor().execute(() -> removeSelectedImportedData(size, deletes));
		String msg = getString(R.string.msg_remove_selected_imported_novels_done, size);
		snackbarMessage.o(msg);
		finishActionMode();
	}

	void deleteSelected() {
		int size = getSelectedCount();
		HashMap<String, LocalNovelLog> deletes = getSelectedItems();
		if (deletes == null) return;
		// No message is shown here; deleteSelectedNovels shows the count once the files have been
		// processed.
		NovelApp.getBackgroundExecutor().execute(() -> deleteSelectedNovels(size, deletes));
		finishActionMode();
	}

	void addOnlineUrl(String url) {
		if (TextUtils.isEmpty(url)) return;

		if (!Patterns.WEB_URL.matcher(url).matches()) {
			messageEvent.o(getString(R.string.msg_invalid_url, url));
			return;
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			messageEvent.o(getString(R.string.msg_invalid_url, url));
			return;
		}

		scheme = scheme.toLowerCase(Locale.US);

		if (!scheme.startsWith("http")) {
			messageEvent.o(getString(R.string.msg_invalid_url, url));
			return;
		}

		// When a plugin supports the site and gives a download URL, the user is asked first and
		// the URL rides along in the dialog extras under "BUNDLE_URL"; otherwise the download
		// starts at once into the current path, which is null at root.
		if (PluginsHelper.getInstance(getContext()).isSupported(url)
				&& PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(url, true) != null) {
			ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookshelfFrag.DIALOG_SITE_SUPPORTED);
			b.setMessage(getString(R.string.msg_site_supported_continue_or_add));
			b.setPositiveButton(R.string.btn_continue);
			Bundle args = new Bundle();
			args.putString("BUNDLE_URL", url);
			b.setExtras(args);
			confirmDialogEvent.o(b.build());
			return;
		}

		OnlineDownloadService.startDownload(getContext(), url, path);
	}

	public void setSearchQuery(String query, boolean isFavorite) {
		// Queries flagged as favorite are dropped, and searchQuery keeps its previous value.
		if (isFavorite) {
			return;
		}
		searchQuery.o(query);
	}

	public String getSearchQuery() {
		return searchQuery.getValue();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1002 returns a folder tree URI, 1001 one or more file URIs, and 1003 a file
		// path in an extra. Each failure path in the first two branches clears pickerActive, while
		// the success paths leave it set until the background insert finishes.
		if (requestCode == 1002) {// data.getData() is folder uri
			if (resultCode == Activity.RESULT_OK) {
				final Uri uri = data.getData();
    			final DocumentFile src = DocumentFile.fromTreeUri(getContext(), uri);
    			final ContentResolver resolver = getContext().getContentResolver();

				// The tree URI must resolve to a real directory path; if it cannot, the import
				// stops with a toast.
				String folder = FileUtils.getPath(getContext(), src.getUri(),
                        true, false);
			    if (folder == null) {
                    UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                    pickerActive = false;
                    return;
                }

				File file = new File(folder);
				if (!file.isDirectory()) {
					pickerActive = false;
					return;
				}

				// Persistent read/write access is taken only after the path is confirmed to be a
				// directory, so the folder stays reachable later.
				resolver.takePersistableUriPermission(data.getData(),
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				NovelApp.getBackgroundExecutor().execute(() -> importFolderInBackground(folder));

			} else {
			    pickerActive = false;
            }
		} else if (requestCode == 1001) {
			// data.getData() is one file uri (if single selection)
            // data.getClipData() is multiple if not null
			if (resultCode == Activity.RESULT_OK) {
				final ContentResolver resolver = getContext().getContentResolver();
				final Uri dummyUri = data.getData();

				// A single pick arrives through getData with no ClipData; a multiple pick arrives
				// as ClipData items.
				List<LocalNovel> novels = new ArrayList<>();

				ClipData clip = data.getClipData();
				if (clip == null) {
					final DocumentFile src = DocumentFile.fromSingleUri(getContext(), dummyUri);

					String path = FileUtils.getPath(getContext(), src.getUri(),
                            false, false);
					// An unresolvable path is accepted only for a Google Drive URI; any other URI
					// asks the user to download the file first.
					if (path == null) {
						if (FileUtils.isGoogleDriveUri(src.getUri())) {
						} else {
                            UiUtils.showToast(getContext(), R.string.toast_msg_download_first);
                            pickerActive = false;
                            return;
						}
					}

					final LocalNovel novel = new LocalNovel();
					novel.parent = "x";

					// Drive files are stored as "GoogleDrive|" followed by the URI string, with
					// the display name taken from the content resolver.
					if (FileUtils.isGoogleDriveUri(src.getUri())) {
                        novel.path = "GoogleDrive|" + src.getUri();
						novel.name = FileUtils.getFileName(getContext(),
                                src.getUri());
                    } else if (path != null) {
						novel.path = path;
						novel.name = new File(path).getName();
					}

					// The extension check ignores case, so "Book.EPUB" passes; a null name skips
					// the check.
					if (novel.name != null && !novel.name.toLowerCase(Locale.US).endsWith(".txt") &&
							!novel.name.toLowerCase(Locale.US).endsWith(".epub")) {
                        UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                        pickerActive = false;
                        return;
					}

					novel.addedTime = TimeUtils.now();
					novels.add(novel);
					resolver.takePersistableUriPermission(src.getUri(),
							Intent.FLAG_GRANT_READ_URI_PERMISSION);

				} else { // Multiple files were selected
					// In a multiple pick, an unresolvable non-Drive item or a wrong extension
					// skips only that item instead of ending the import.
					int size = clip.getItemCount();
					Uri uri;
					for (int i = 0; i < size; i++) {
						ClipData.Item item = clip.getItemAt(i);
						uri = item.getUri();

						String path = FileUtils.getPath(getContext(), uri,
                                false, false);
						if (path == null) {
                            if (FileUtils.isGoogleDriveUri(uri)) {
                            } else {
                                continue;
                            }
						}

						final LocalNovel novel = new LocalNovelLog();
						novel.parent = "x";
                        if (FileUtils.isGoogleDriveUri(uri)) {
                            novel.path = "GoogleDrive|" + uri;
                            novel.name =
                                    FileUtils.getFileName(getContext(),
                                            uri);
                        } else if (path != null) {
                            novel.path = path;
                            novel.name = new File(path).getName();
                        }

						if (novel.name != null && !novel.name.toLowerCase(Locale.US).endsWith(".txt") &&
								!novel.name.toLowerCase(Locale.US).endsWith(".epub")) {
							continue;
						}

						novel.addedTime = TimeUtils.now();
						novels.add(novel);
						resolver.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}

                // When nothing usable was picked, the flag is cleared and nothing is inserted.
                if (novels.isEmpty()) {
                    pickerActive = false;
                    return;
                }

				NovelApp.getBackgroundExecutor().execute(() -> insertImportedNovels(novels));
			} else {
			    pickerActive = false;
            }

		} else if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				// A path returned under this extra is not added to the shelf; it is only opened,
				// through the resolver for external URIs or by file checks otherwise.
				final String path = data.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_FILE_URL");
				if (path == null) return;
				if (IOUtils.isExternalUri(path)) {
					// external uri
					LocalNovelLog novel = new LocalNovelLog();
					novel.parent = this.path;
					novel.path = path;
					novel.name = FileUtils.getFileName(getContext(),
							IOUtils.toUri(path));
					openNovel(novel);
				} else {
                    File file = new File(path);
                    LocalNovelLog novel = new LocalNovelLog();
                    novel.parent = this.path;
                    novel.path = file.getAbsolutePath();
                    novel.name = file.getName();

                    // The file is checked for EPUB first and for size second, so a large EPUB
                    // still opens as EPUB.
                    if (EPubUtils.isEpubFile(file)) {
                        epubOpenEvent.o(novel);
                    } else if (AppUtils.isLargeFile(file)) {
                        largeTxtOpenEvent.o(novel);
                    } else {
                        txtOpenEvent.o(novel);
                    }
                }
			}
		}
	}


	private void importFolderInBackground(String folder) {
		// The "importing" text goes into the empty-state message when the list is empty, and into
		// a transient message otherwise.
		if (getNovels().getValue() == null || getNovels().getValue().isEmpty()) {
			emptyActionVisible.set(false);
			emptyMessage.set(getString(R.string.msg_data_importing));
		} else {
			messageEvent.m(getString(R.string.msg_data_importing));
		}

		SystemClock.sleep(350);

		final boolean isImport = true;

		// This is an import at depth 1 with a fresh list; the sort selection is posted again only
		// when nothing was inserted.
		boolean ret = importNovelsFromFolder(folder, isImport, 1, null);
		if (!ret) {
			postSortSelection();
		}

		pickerActive = false;
	}

	private void rescanInBackground() {
		SystemClock.sleep(350);
		// With isImport false, the depth-1 call first deletes this folder's rows and then inserts
		// what is found on disk.
		importNovelsFromFolder(path, false, 1, null);
		postSortSelection();
	}

	@Override
	protected void onItemClick(LocalNovelLog novel) {
		// Checks run in order: an external URI goes to openNovel; a missing file or folder gives a
		// snackbar; a folder opens as a folder; other files go to EPUB by name, large text by
		// size, or plain text.
		if (IOUtils.isExternalUri(novel.path)) {
			openNovel(novel);
		} else {
			File file = new File(novel.path);
			if (!file.exists()) {
				if (novel.isFolder()) {
					snackbarMessage.o(getString(R.string.msg_folder_not_exist));
				} else {
					snackbarMessage.o(getString(R.string.msg_txt_file_not_exist));
                }
				return;
			}

			// folder
			if (novel.isFolder()) {
				folderOpenEvent.o(novel);
				return;
			}

			if (EPubUtils.isEpub(novel.path)) {
				epubOpenEvent.o(novel);
			} else if (AppUtils.isLargeFile(file)) {
				largeTxtOpenEvent.o(novel);
			} else {
				txtOpenEvent.o(novel);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		novelDao = MyDatabase.getInstance(getContext()).localNovelDao();
		readLogDao = MyDatabase.getInstance(getContext()).localReadLogDao();

		updateSortInfo();

		// sourceNovels is rebuilt on every onStart, derived either through searchNovels from
		// searchQuery or through novelsBySortSelection from sortSelection.
		if (isSearch) {
			sourceNovels = (MutableLiveData) Transformations.b(searchQuery, this::searchNovels);
		} else {
			sourceNovels = (MutableLiveData) Transformations.b(sortSelection, this::novelsBySortSelection);
		}
	}

	private void reload(boolean reset) {
		// A reset empties the list and shows loading at once; without it, the old list stays
		// visible until new data arrives.
		if (reset) {
			mergedNovels.o(null);
			loading.set(true);
			emptyMessage.set(null);
			emptyActionVisible.set(false);
		}

		NovelApp.getBackgroundExecutor().execute(() -> loadInBackground(reset));
	}

	private void loadInBackground(boolean reset) {
		// The 350 ms pause happens only on reset. In search mode with no query yet, null is
		// published on the main executor so the loading state ends; the other mode posts the sort
		// selection, which triggers a new query.
		if (reset) {
			SystemClock.sleep(350);
		}

		if (isSearch) {
			if (searchQuery.getValue() == null) {
				NovelApp.mainExecutor().execute(this::reloadList);
			}
		} else {
			postSortSelection();
		}
	}

	private void reloadList() {
		publishNovels(null);
	}

	private void deleteSelectedNovels(int size, HashMap<String, LocalNovelLog> deletes) {
		List<String> remoteIds = new ArrayList<>(size);
		List<Integer> ids = new ArrayList<>(size);
		List<String> removedIds = new ArrayList<>(size);

		LocalNovelLog novel;
		// A selected folder adds its path to remoteIds so the rows inside it are removed; every
		// selected entry is also removed by id, and its read logs by path.
		for (String key : deletes.keySet()) {
			novel = deletes.get(key);
			if (novel == null) continue;
			if (novel.isFolder()) {
				remoteIds.add(novel.path);
			}

			ids.add(novel.id);
			removedIds.add(novel.path);
		}

		if (!remoteIds.isEmpty()) {
			novelDao.deleteInFolders(false, remoteIds);
		}

		if (!ids.isEmpty()) {
			novelDao.deleteByIds(ids);
		}

		readLogDao.deleteByPaths(removedIds);

		// delete files
		int count = 0;
		// External URIs are never deleted from disk; count is the number of local paths passed to
		// deleteFileRecursive, not the number actually removed.
		for (String id : removedIds) {
			if (IOUtils.isExternalUri(id)) continue;
			count++;
			deleteFileRecursive(new FileObj(getContext(), id));
		}

		if (count > 0) {
			String msg = getString(R.string.msg_delete_selected_files_done, count);
			snackbarMessage.m(msg);
		}
	}

	private void deleteFileRecursive(FileObj file) {
		// Only .txt and .epub files are ever deleted, and a directory is removed only if it is
		// empty afterwards. For example, a folder holding a.txt and cover.jpg loses a.txt but
		// keeps cover.jpg and therefore stays.
		if (!file.exists()) return;

		if (file.isDirectory()) {
			// Only .txt and .epub files are removed; subfolders are walked.
			FileObj[] files = file.listFiles(child -> {
				if (child.isDirectory()) return true;
				String name = child.getName();
				return name.toLowerCase(Locale.US).endsWith(".txt") ||
						child.getName().toLowerCase(Locale.US).endsWith(".epub");
			});

			if (files != null && files.length > 0) {
				for (FileObj f : files) {
					if (f.isDirectory()) {
						deleteFileRecursive(f);
					} else {
						f.delete();
					}
				}
			}

			if (file.countFiles() == 0) {
				file.delete();
			}

		} else {
			String name = file.getName().toLowerCase(Locale.US);
			if (name.endsWith(".txt") || name.endsWith(".epub")) {
				file.delete();
			}
		}
	}

	private void removeSelectedReadLogsData(HashMap<String, LocalNovelLog> deletes,
			ArrayList<String> ids) {
		LocalNovelLog novel;
		for (String key : deletes.keySet()) {
			novel = deletes.get(key);
			// Folders have no read log of their own, so only file paths are collected into the
			// list passed in by the caller.
			if (novel == null || novel.isFolder()) continue;
			ids.add(novel.path);
		}

		readLogDao.deleteByPaths(ids);
	}

	private void clearImportedNovelsData() {
		// A null path clears every imported row; a folder path clears only that folder's rows.
		if (path == null) { // root directory
			novelDao.deleteAll();
		} else {
			novelDao.deleteInFolder(false, path);
		}
	}

	private void postSortSelection() {
		// encoded as option * 10 + order
		int sel = PrefsUtils.getBookshelfSortOption(getContext());
		sel = sel * 10 + PrefsUtils.getBookshelfSortOrder(getContext());
		sortSelection.m(sel);
	}

	private void updateSortInfo() {
		Context context = getContext();
		int option = PrefsUtils.getBookshelfSortOption(context);
		int order = PrefsUtils.getBookshelfSortOrder(context);
		String[] options = getStringArray2(R.array.bookshelf_sorting_options);
		String[] orders = getStringArray2(R.array.sorting_order_options);
		// The stored option and order are used directly as array indexes, so they must be valid
		// positions in the two resource arrays.
		sortInfo.set(context.getString(R.string.label_sort_order_info,
                options[option], orders[order]));
	}

	private LiveData novelsBySortSelection(Integer selection) {
		// A null selection clears sourceNovels and gives no source; otherwise the value is
		// decoded, e.g. 21 gives option 2 and order 1.
		if (selection == null) {
			if (sourceNovels != null) {
				sourceNovels.o(null);
			}
			return null;
		}

		int sortOption = selection / 10;
		int sortOrder = selection % 10;

		return novelDao.load(path, sortOption, sortOrder);
	}

	private LiveData searchNovels(String query) {
		// A null or whitespace-only query clears results; a real query searches within path using
		// only the stored sort order, not the sort option.
		if (query == null || query.trim().length() == 0) {
			if (sourceNovels != null) {
				sourceNovels.o(null);
			}
			return null;
		}

		int sortOrder = PrefsUtils.getBookshelfSortOrder(getContext());
		return novelDao.search(path, sortOrder, query);
	}

	private void clearReadLogsData() {
		if (isFolderMode()) {
			readLogDao.deleteInFolder(path);
		} else {
			readLogDao.deleteAll();
		}
	}

	private void removeSelectedImportedData(int size, HashMap<String, LocalNovelLog> deletes) {
		// Works like deleteSelectedNovels but touches only the novel rows, leaving read logs and
		// files on disk.
		ArrayList<Integer> ids = new ArrayList<>(size);
		ArrayList<String> remoteIds = new ArrayList<>(size);

		LocalNovelLog novel;
		for (String key : deletes.keySet()) {
			novel = deletes.get(key);
			if (novel == null) continue;
			if (novel.isFolder()) {
				remoteIds.add(novel.path);
			}
			ids.add(novel.id);
		}

		if (!remoteIds.isEmpty()) {
			novelDao.deleteInFolders(false, remoteIds);
		}

		if (!ids.isEmpty()) {
			novelDao.deleteByIds(ids);
		}
	}

	private void applySortChange() {
		// An unchanged choice returns early and leaves the pending values as they are; a change is
		// saved, relabelled and reloaded.
		if (PrefsUtils.getBookshelfSortOption(getContext()) == pendingSortOption &&
				PrefsUtils.getBookshelfSortOrder(getContext()) == pendingSortOrder) {
			return;
		}
		PrefsUtils.setBookshelfSorting(getContext(), pendingSortOption, pendingSortOrder);
		updateSortInfo();
		reload(true);
		pendingSortOption = pendingSortOrder = -1;
	}

	private boolean importNovelsFromFolder(String folder, boolean isImport, int depth,
                                           List<LocalNovel> novels) {

		// Recursion stops after depth 4; since callers start at 1, at most four folder levels are
		// scanned.
		if (depth > 4) return false;

		Context context = getContext();
		if (!isImport && depth == 1) {
			novelDao.deleteInFolder(false, folder);
		}

		if (novels == null) {
			novels = new ArrayList<LocalNovel>();
		}

		// Hidden names starting with "." are skipped, and only directories and .txt or .epub files
		// are kept.
		FileObj[] files = new FileObj(getContext(), folder, true).listFiles(child -> {
			if (child.getName().startsWith(".")) return false;
			if (child.isDirectory()) return true;
			String name = child.getName().toLowerCase(Locale.US);
			return name.endsWith(".txt") || name.endsWith(".epub");
		});

		if (files != null && files.length != 0) {
			long ts = TimeUtils.now();
            String root = PrefsHelper.getInstance(context).getDownloadFolder();
            FileObj rootFolder =
                    new FileObj(
                            getContext(),
                            root, true
                    );

			// The configured download folder is not descended into or added here. Each subfolder
			// is scanned before its own row is added, and all levels share the novels list.
			for (FileObj f : files) {
                if (f.isDirectory()) {
                    if (f.equals(rootFolder)) continue;
                    importNovelsFromFolder(f.getAbsolutePath(), false, depth + 1, novels);
                }

				LocalNovel novel = new LocalNovelLog();
				// type 1 marks a folder. Only the top level of an import gets parent "x", because
				// recursive calls always pass isImport false and so record their real parent path.
				novel.type = f.isDirectory() ? 1 : 0;
				if (isImport) {
					novel.parent = "x";
				} else {
					novel.parent = f.getParent();
				}
				novel.path = f.getAbsolutePath();
				novel.name = f.getName();

				if (!novel.isFolder()) {
					novel.addedTime = ts;
				}

                novels.add(novel);
			}

			// Rows are written for an import, at the top level, or once more than 100 have built
			// up, and the list is cleared after each write. For example, a depth-2 folder with 30
			// files writes nothing and leaves its rows for depth 1 to insert.
			if (!novels.isEmpty() && (isImport || depth == 1 ||
                    novels.size() > 100)) {
				novelDao.insert(novels);
				novels.clear();
				return true;
            }
		}

		return false;
	}

	private void insertImportedNovels(List<LocalNovel> novels) {
		// The importing message and the pause appear only when the shelf is empty, so an existing
		// list is not blanked.
		if (getNovels().getValue() == null || getNovels().getValue().isEmpty()) {
			emptyActionVisible.set(false);
			emptyMessage.set(getString(R.string.msg_data_importing));
            SystemClock.sleep(350);
		}

		novelDao.insert(novels);

		pickerActive = false;
	}

	private void publishNovels(List<LocalNovelLog> novels) {
		// All state flags are reset first, then set again below only for an empty result.
		loading.set(false);
		emptyMessage.set(null);
		emptyActionVisible.set(false);

		List<LocalNovelLog> sorted = novels != null ? sortNovels(novels) : null;

		mergedNovels.o(sorted);

		// A search with an empty query leaves no message; other empty searches say nothing related
		// was found; a non-search view says there are no files, and root also shows the empty
		// action.
		if (novels == null || novels.isEmpty()) {
			if (isSearch()) {
				if (searchQuery.getValue() != null && searchQuery.getValue().length() > 0) {
					emptyMessage.set(getString(R.string.msg_no_related_txt_files));
				}
			} else {
				if (path == null) {
					emptyMessage.set(getString(R.string.msg_no_txt_files));
					emptyActionVisible.set(true);
				} else {
					emptyMessage.set(getString(R.string.msg_no_txt_files));
				}
			}
		}
	}

	private List<LocalNovelLog> sortNovels(List<LocalNovelLog> urls) {
		List<LocalNovelLog> list = new ArrayList<>();
		Context context = getContext();
		int option = PrefsUtils.getBookshelfSortOption(context);
		int order = PrefsUtils.getBookshelfSortOrder(context);
		LocalNovelLog parent = null;
		// For sort option 1, each existing file's last-modified time overwrites the item's
		// timestamp in place. The download-folder entry is taken out so it can be put first later.
		for (LocalNovelLog url : urls) {
			File file = new File(url.path);

			if (option == 1 && file.exists()) {
				url.timestamp = file.lastModified();
			}

			if (url.isFolder() && AppUtils.isDownloadFolder(context, url.path)) {
				parent = url;
			} else {
				list.add(url);
			}
		}

		if (!list.isEmpty() && option == 1) {
			LocalNovelLog[] array = list.toArray(new LocalNovelLog[0]);
			// Folders always come first; other entries sort by timestamp, ascending for order 0
			// and descending otherwise, with equal timestamps broken by lowercase path in the same
			// direction. For example, a.txt at 5 and b.txt at 3 give b, a for order 0 and a, b for
			// order 1.
			Arrays.sort(array, (o1, o2) -> {
				int mod = order == 0 ? 1 : -1;
				if (o1.isFolder() != o2.isFolder()) {
					return o1.isFolder() ? -1 : 1;
				} else if (o1.timestamp == o2.timestamp) {
					return o1.path.toLowerCase(Locale.US).compareTo(
							o2.path.toLowerCase(Locale.US)) * mod;
				} else if (o1.timestamp <= o2.timestamp) {
					return -1 * mod;
				} else {
					return 1 * mod;
				}
			});

			list.clear();
			// Arrays.asList returns a fixed-size list, which is why it is copied before the parent
			// entry is inserted below.
			list = Arrays.asList(array);
		}

		if (parent != null) {
			list = new ArrayList<>(list);
			list.add(0, parent);
		}

		return list;
	}

	private void openNovel(LocalNovelLog novel) {
		// The name and size both come from the content resolver; a null name means the file cannot
		// be found, while a name ending in EPUB or a large size picks the matching open event.
		final String path = FileUtils.getFileName(getContext(),
				IOUtils.toUri(novel.path));
		if (path == null) {
			snackbarMessage.o(getString(R.string.msg_txt_file_not_exist));
			return;
		}

		long len = FileUtils.getFileSize(getContext(),
                IOUtils.toUri(novel.path));
		if (EPubUtils.isEpub(path)) {
			epubOpenEvent.o(novel);
		} else if (AppUtils.isLargeSize(len)) {
			largeTxtOpenEvent.o(novel);
		} else {
			txtOpenEvent.o(novel);
		}
	}
}
