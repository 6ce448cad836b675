/*
 * Backs a bookshelf list of imported novels and folders kept in the local database, showing
 * everything, one folder's contents, or search results, and handles importing, opening, clearing
 * and deleting those entries. onLoad opens the DAOs and builds sourceNovels from either
 * searchQuery (search mode) or sortKey (normal mode); getNovels then wraps it in mergedNovels,
 * whose observer runs showNovels to sort the rows and set the empty-state fields. The UI reaches
 * this class through request-coded events: confirm, option, edit and file-choose results come back
 * into the on...Result methods, which branch on those codes. Database, file and scan work runs on
 * NovelApp.diskIO(), and onLoad must run before getNovels because the mediator needs sourceNovels.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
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
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.service.OnlineDownloadService;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.EditDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.EditResultEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public class BookshelfViewModel extends ActionModeViewModel<LocalNovelLog> {

    /**
     * Reads the launch extras; with null args the flags stay false and folderPath stays null,
     * which means the whole bookshelf in normal mode.
     */
    public BookshelfViewModel(Context context, Bundle args) {
        super(context);
        if (args != null) {
            fromActivity = args.getBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY");
            folderPath = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
            searchMode = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }
    }

    /**
     * Without a folder every imported row goes; otherwise only the rows that deleteByFolder
     * matches for folderPath.
     */
    private void deleteImportedNovelsInDb() {
        if (folderPath == null) {
            novelDao.deleteAll();
        } else {
            novelDao.deleteByFolder(false, folderPath);
        }
    }

    /**
     * selsize only presizes the two lists. A selected folder contributes its path, so the rows
     * filed under it are deleted as well as the folder row itself, which goes by id like every
     * other selected entry.
     */
    private void deleteSelectedImportedInDb(int selsize, HashMap<String, LocalNovelLog> novels) {
        ArrayList<Integer> ids = new ArrayList(selsize);
        ArrayList<String> files = new ArrayList(selsize);

        for (String key : novels.keySet()) {
            LocalNovelLog novel = novels.get(key);
            if (novel == null) continue;

            if (novel.isFolder()) {
                files.add(novel.path);
            }

            ids.add(novel.id);
        }

        // Each DAO call is skipped when its list is empty, so no delete runs with an empty
        // argument.
        if (!files.isEmpty()) {
            novelDao.deleteByFolders(false, files);
        }

        if (!ids.isEmpty()) {
            novelDao.deleteByIds(ids);
        }
    }

    /**
     * Collects file paths into the caller's urls list, skipping folders, because read logs are
     * looked up by path.
     */
    private void deleteSelectedReadLogsInDb(HashMap<String, LocalNovelLog> novels, ArrayList<String> urls) {
        for (String key : novels.keySet()) {
            LocalNovel novel2 = novels.get(key);
            if (novel2.isFolder()) continue;
            urls.add(novel2.path);
        }

        readLogDao.deleteByUrls(urls);
    }

    /**
     * The delete is queued on the disk executor and the done message is sent at once, so the
     * message can come before the rows are gone.
     */
    private void clearReadLogs() {
        NovelApp.diskIO().execute(() -> {
            deleteReadLogsInDb();
        });

        // In folder mode the wording says only this folder's logs were cleared, matching the
        // branch in deleteReadLogsInDb.
        String msg = isFolderMode() ? getString(R.string.msg_clear_folder_read_logs_done) : getString(R.string.msg_clear_all_bookshelf_read_logs_done);
        snackbarMessage.o(msg);
    }

    private void clearImportedNovels() {
        NovelApp.diskIO().execute(() -> {
            deleteImportedNovelsInDb();
        });

        String msg = isFolderMode() ? getString(R.string.msg_clear_import_novels_in_folder_done) : getString(R.string.msg_clear_import_novels_done);
        snackbarMessage.o(msg);
    }

    /**
     * The count and the selected map are taken before suspendActionMode runs, so the background
     * delete and the message both use the selection as it stood when the user confirmed.
     */
    private void removeSelectedImported() {
        final int selsize = getSelectedCount();
        final HashMap<String, LocalNovelLog> novels = getSelectedItems();
        if (novels == null) return;

        NovelApp.diskIO().execute(() -> {
            deleteSelectedImportedInDb(selsize, novels);
        });

        String msg = getString(R.string.msg_remove_selected_imported_novels_done, selsize);
        snackbarMessage.o(msg);

        suspendActionMode();
    }

    /**
     * Runs on the disk executor. It removes database rows, then read logs for every selected path
     * (folders included), then the files on disk.
     */
    private void deleteSelectedNovels(int selsize, HashMap<String, LocalNovelLog> novels) {
        List<String> files = new ArrayList(selsize);
        List<Integer> ids = new ArrayList(selsize);
        // read logs to remove.
        ArrayList<String> urls = new ArrayList(selsize);

        for (String key : novels.keySet()) {
            LocalNovelLog novel = novels.get(key);
            if (novel == null) continue;

            if (novel.isFolder()) {
                files.add(novel.path);
            }

            ids.add(novel.id);
            urls.add(novel.path);
        }

        if (!files.isEmpty()) {
            novelDao.deleteByFolders(false, files);
        }

        if (!ids.isEmpty()) {
            novelDao.deleteByIds(ids);
        }

        readLogDao.deleteByUrls(urls);

        // count covers only plain file paths, since content URIs are skipped, so the message
        // reports how many entries went through file deletion, not how many files were removed.
        int count = 0;

        for (String url : urls) {
            if (IOUtils.isUri(url)) continue;
            count++;
            // remove imported files
            FileObj file = new FileObj(getContext(), url);
            deleteNovelFiles(file);
        }

        if (count > 0) {
            String msg = getString(R.string.msg_delete_selected_files_done, count);
            snackbarMessage.m(msg);
        }
    }

    /**
     * The urls list is filled by deleteSelectedReadLogsInDb on the background thread. The message
     * reads getSelectedCount again instead of a saved value.
     */
    private void removeSelectedReadLogs() {
        final ArrayList<String> urls = new ArrayList(getSelectedCount());
        final HashMap<String, LocalNovelLog> novels = getSelectedItems();
        if (novels == null) return;

        NovelApp.diskIO().execute(() -> {
            deleteSelectedReadLogsInDb(novels, urls);
        });

        String msg = getString(R.string.msg_remove_selected_items_readlogs_done, this.getSelectedCount());
        snackbarMessage.o(msg);

        // The selection is kept unless the user preference asks to clear it after an operation.
        if (PrefsUtils.isUnselectedAfterOp(getContext())) {
            suspendActionMode();
        }
    }

    /**
     * Runs on the disk executor. When the list is empty, the importing message replaces the usual
     * empty text and the 350 ms sleep keeps it up for a moment before the scan starts.
     */
    private void importFolder(final String folder) {
        // cover the empty list for a while
        List<LocalNovelLog> novels = getNovels().f();
        if (novels == null || novels.isEmpty()) {
            emptyActionVisible.set(false);
            emptyMessage.set(getString(R.string.msg_data_importing));
            SystemClock.sleep(350);
        }

        // topFolder is true, so no rows are deleted first and direct children get the "x" folder
        // marker. The sort key is only republished when the scan inserted nothing.
        boolean scanning = scanNovelFiles(folder, true, 1, null);
        if (!scanning) {
            updateSortKey();
        }

        // Clearing the flag lets refreshNovels reload again; it was set when the picker was
        // requested in onOptionsResult.
        importInProgress = false;
    }

    /**
     * Receives the files already checked in onActivityResult and stores them in one insertAll
     * call.
     */
    private void importFiles(List<LocalNovel> files) {
        // cover the empty list for a while
        List<LocalNovelLog> novels = getNovels().f();
        if (novels == null || novels.isEmpty()) {
            emptyActionVisible.set(false);
            emptyMessage.set(getString(R.string.msg_data_importing));
            SystemClock.sleep(350);
        }

        novelDao.insertAll(files);

        importInProgress = false;
    }

    /**
     * Same scan as importFolder, but for a folder returned through onFileChosen. It leaves
     * importInProgress as it is.
     */
    private void importPickedFolder(FileChooseEvent.Result result) {
        // cover the empty list for a while
        List<LocalNovelLog> novels = getNovels().f();
        if (novels == null || novels.isEmpty()) {
            emptyActionVisible.set(false);
            emptyMessage.set(getString(R.string.msg_data_importing));
            SystemClock.sleep(350);
        }

        boolean scanning = scanNovelFiles(result.path, true, 1, null);
        if (!scanning) {
            updateSortKey();
        }

    }

    /**
     * A folder is searched for subfolders and .txt/.epub files only. Other files stay, and the
     * folder itself is removed only when countFiles() reports zero afterwards, so a folder that
     * still holds a .pdf, for example, stays in place.
     */
    private void deleteNovelFiles(FileObj entry) {
        if (!entry.exists()) return;

        if (entry.isDirectory()) {
            // Names are lower-cased with Locale.US so ".TXT" and ".Epub" match too.
            FileObj[] files = entry.listFiles(pathname ->
                    pathname.isDirectory() || pathname.getName().toLowerCase(Locale.US).endsWith(".txt") || pathname.getName().toLowerCase(Locale.US).endsWith(".epub"));

            if (files != null && files.length > 0) {
                for (FileObj file : files) {
                    if (file.isDirectory()) {
                        deleteNovelFiles(file);
                    } else {
                        file.delete();
                    }
                }
            }

            if (entry.countFiles() == 0) {
                entry.delete();
            }
        } else {
            String filename = entry.getName().toLowerCase(Locale.US);
            if (filename.endsWith(".txt") || filename.endsWith(".epub")) {
                entry.delete();
            }
        }
    }

    /**
     * Takes the selection before suspendActionMode and hands it to the background delete, which
     * shows its own count message.
     */
    private void deleteSelectedFiles() {
        final int selsize = getSelectedCount();
        final HashMap<String, LocalNovelLog> novels = getSelectedItems();
        if (novels == null) return;

        NovelApp.diskIO().execute(() -> {
            deleteSelectedNovels(selsize, novels);
        });

        suspendActionMode();
    }

    /**
     * Runs on the disk executor. The "x" folder value is the same marker scanNovelFiles gives
     * top-level entries, so a picked file lands in the top-level list.
     */
    private void addPickedFile(FileChooseEvent.Result result) {
        // add to db
        LocalNovel novel = new LocalNovel();
        novel.folder = "x";
        novel.path = result.path;
        novel.name = new File(result.path).getName();
        novel.addedTime = TimeUtils.currentTime();

        novelDao.insert(novel);
    }

    /**
     * Mapping function for search mode. A blank query clears sourceNovels so showNovels gets null,
     * and returning null gives no database source to follow.
     */
    private LiveData searchLogs(String query) {
        if (query == null || query.trim().length() == 0) {
            if (sourceNovels != null) {
                // make it empty to get mergedNovels empty
                sourceNovels.o(null);
            }

            return null;
        }

        // Search results use only the stored sort order, not the sort option.
        int sortOrder = PrefsUtils.getBookshelfSortOrder(getContext());
        return novelDao.search(folderPath, sortOrder, query);
    }

    /**
     * Mapping function for normal mode. A null key clears the list the same way a blank query
     * does.
     */
    private LiveData loadLogsBySort(Integer newKey) {
        if (newKey == null) {
            if (sourceNovels != null) {
                sourceNovels.o(null);
            }

            return null;
        }

        // Splits the key made in updateSortKey: for key 12, sortOption = 12 / 10 = 1 and sortOrder
        // = 12 % 10 = 2. This split is only right while the order value stays below 10.
        final int sortOption = newKey.intValue() / 10;
        final int sortOrder = newKey.intValue() % 10;

        return novelDao.loadSorted(folderPath, sortOption, sortOrder);
    }

    /**
     * Runs on the disk executor. The 350 ms sleep only happens for animated loads, so the loading
     * state stays visible for a while.
     */
    private void refreshAfterDelay(boolean withAnimation) {
        if (withAnimation) {
            SystemClock.sleep(350);
        }

        // In search mode with no query yet, showNovels(null) is called through the main executor
        // so the empty state is set on the main thread. Once a query exists, its own source keeps
        // the list current.
        if (searchMode) {
            if (searchQuery.f() == null) {
                // no query yet: show the empty result on the main thread
                NovelApp.mainExecutor().execute(() -> {
                    reloadNovels();
                });
            }
        } else {
            updateSortKey();
        }
    }

    private void reloadNovels() {
        showNovels(null);
    }

    /**
     * Rescans the current folder. With topFolder false and level 1, scanNovelFiles first deletes
     * the folder's existing rows, so files deleted outside the app drop out of the list. The sort
     * key is then republished to reload.
     */
    private void scanFolderInBackground() {
        SystemClock.sleep(350);
        scanNovelFiles(folderPath, false, 1, null);
        updateSortKey();
    }

    /**
     * With animation the list is cleared and the loading flag set right away on the caller's
     * thread. Without it the old rows stay until new data arrives, which is what refreshNovels
     * uses.
     */
    private void loadNovels(boolean withAnimation) {
        if (withAnimation) {
            // clear the old data while loading
            mergedNovels.o(null);
            isLoading.set(true);
            emptyMessage.set(null);
            emptyActionVisible.set(false);
        }

        NovelApp.diskIO().execute(() -> {
            refreshAfterDelay(withAnimation);
        });
    }

    /**
     * Packs both preferences into one integer so a single value drives loadLogsBySort. For
     * example, option 1 with order 0 gives 10.
     */
    private void updateSortKey() {
        // sort option in the tens, sort order in the ones
        int key = PrefsUtils.getBookshelfSortOption(getContext()) * 10 + PrefsUtils.getBookshelfSortOrder(getContext());
        sortKey.m(key);
    }

    /**
     * Pulls out the folder that AppUtils.isDownloadFolder reports and pins it first. If more than
     * one row qualifies, only the last one seen is kept and the others drop out of the result.
     * Other rows keep the DAO's order unless sortOption is 1.
     */
    private List<LocalNovelLog> sortNovels(List<LocalNovelLog> novels) {
        List<LocalNovelLog> populars = new ArrayList<>();
        int sortOption = PrefsUtils.getBookshelfSortOption(getContext());
        int sortOrder = PrefsUtils.getBookshelfSortOrder(getContext());
        LocalNovelLog pinned = null;

        for (LocalNovelLog novel : novels) {
            File file = new File(novel.path);
            // For sort option 1 each entry's timestamp is replaced by its file's last-modified
            // time when the path exists on disk, so the sort below uses the current file time.
            if (sortOption == 1 && file.exists()) {
                novel.timestamp = file.lastModified();
            }
            if (novel.isFolder() && AppUtils.isDownloadFolder(getContext(), novel.path)) {
                pinned = novel;
            } else {
                populars.add(novel);
            }
        }

        if (!populars.isEmpty() && sortOption == 1) {
            LocalNovelLog[] novelArr = populars.toArray(new LocalNovelLog[0]);
            // Folders always come before files whatever the order. Then timestamps are compared,
            // and equal ones fall back to the lower-cased path. With sortOrder 0, x is 1: for
            // timestamps 100 and 200 it returns -1, so 100 comes first (ascending). Any other
            // order flips the sign.
            Arrays.sort(novelArr, (n1, n2) -> {
                int x = (sortOrder == 0) ? 1 : -1;
                if (n1.isFolder() != n2.isFolder()) {
                    return n1.isFolder() ? -1 : 1;
                }
                if (n1.timestamp == n2.timestamp) {
                    return n1.path.toLowerCase(Locale.US).compareTo(n2.path.toLowerCase(Locale.US)) * x;
                } else if (n1.timestamp > n2.timestamp) {
                    return x;
                }
                return - x;
            });

            populars.clear();
            // Arrays.asList gives a fixed-size list, which is why it is copied into an ArrayList
            // before the pinned folder is inserted at index 0.
            populars = Arrays.asList(novelArr);
        }

        if (pinned != null) {
            populars = new ArrayList<>(populars);
            populars.add(0, pinned);
        }

        return populars;
    }

    /**
     * Last step of the sort dialogs. It returns early when the chosen pair matches what is stored,
     * leaving the saved fields as they are. Otherwise it saves the pair, updates the summary text
     * and reloads with animation.
     */
    private void applySortOptions() {
        if (PrefsUtils.getBookshelfSortOption(getContext()) == savedSortOption && PrefsUtils.getBookshelfSortOrder(getContext()) == savedSortOrder) {
            return;
        }

        PrefsUtils.setBookshelfSortOptions(getContext(), savedSortOption, savedSortOrder);

        updateSortInfo();
        loadNovels(true);

        // -1 marks that no dialog choice is pending. showSortDialog loads real values again before
        // the next use.
        savedSortOption = -1;
        savedSortOrder = -1;
    }

    /**
     * Recursive folder scan that can go four levels deep: level 5 returns at once. All calls share
     * the files list. Nested calls only store rows when more than 100 have built up, and the top
     * call stores the rest. It returns true when this call inserted rows.
     */
    private boolean scanNovelFiles(String path, boolean topFolder, int level, List<LocalNovel> files) {
        if (level > 4) {
            return false;
        }

        Context context = getContext();

        // Only a rescan (not an import) at the starting level clears the folder's old rows first,
        // so the fresh scan replaces them instead of adding copies.
        if (!topFolder && level == 1) {
            novelDao.deleteByFolder(false, path);
        }

        if (files == null) {
            files = new ArrayList<>();
        }

        FileObj root = new FileObj(getContext(), path, true);
        // Hidden entries (names starting with a dot) are skipped. Folders are always kept so they
        // can be entered; files only when they end in .txt or .epub.
        FileObj[] novels = root.listFiles(pathname -> {
            if (pathname.getName().startsWith(".")) {
                return false;
            }
            if (pathname.isDirectory()) {
                return true;
            }
            String filename = pathname.getName().toLowerCase(Locale.US);
            return filename.endsWith(".txt") || filename.endsWith(".epub");
        });

        // An empty or unreadable folder inserts nothing, and any rows a parent call has gathered
        // stay in the shared list for that parent.
        if (novels == null || novels.length == 0) {
            return false;
        }

        final long now = TimeUtils.currentTime();
        final String dlfolder = PrefsHelper.getInstance(context).dLFolder();
        final FileObj dlFolder = new FileObj(getContext(), dlfolder, true);

        for (FileObj novel : novels) {
            if (novel.isDirectory()) {
                // The download folder is left out of scans entirely, with no row and no recursion.
                if (novel.equals(dlFolder)) {
                    continue;
                } else {
                    // After the recursion the folder falls through and gets its own row (type 1)
                    // next to its contents.
                    scanNovelFiles(novel.getAbsolutePath(), false, level + 1, files);
                }
            }

            LocalNovelLog nv = new LocalNovelLog();
            nv.type = novel.isDirectory() ? 1 : 0;
            // Direct children of an imported top folder get the "x" marker; everything else is
            // filed under its parent path, which is how folder views find their rows.
            if (topFolder) {
                nv.folder = "x";
            } else {
                nv.folder = novel.getParent();
            }
            nv.path = novel.getAbsolutePath();
            nv.name = novel.getName();
            // Only files get the scan time as addedTime; folder rows leave it unset.
            if (!nv.isFolder()) {
                nv.addedTime = now;
            }
            files.add(nv);

        }

        // Example: a top import finds 3 files and a subfolder holding 40 more. The level-2 call
        // holds its 40 rows because 40 is not over 100, and the top call then inserts all 44 rows
        // (the subfolder's own row included) at once and clears the list.
        if (!files.isEmpty() && (topFolder || level == 1 || files.size() > 100)) {
            novelDao.insertAll(files);
            files.clear();
            return true;
        }

        return false;
    }

    /**
     * Handles content-URI entries. A null display name counts as a missing file. EPUB is detected
     * by name, and the large-file check uses the size that FileUtils.getFileSize reports.
     */
    private void openLocalFile(LocalNovelLog nv) {
        String path = FileUtils.getFileName(getContext(), IOUtils.toUri(nv.path));
        if (path == null) {
            snackbarMessage.o(getString(R.string.msg_txt_file_not_exist));
            return;
        }

        long length = FileUtils.getFileSize(getContext(), IOUtils.toUri(nv.path));

        if (EPubUtils.isEpub(path)) {
            epubOpenEvent.o(nv);
        } else if (AppUtils.isLargeSize(length)) {
            largeFileEvent.o(nv);
        } else {
            txtOpenEvent.o(nv);
        }
    }


    /**
     * Observer of mergedNovels. It resets the loading and empty-state fields, sorts the rows and
     * passes them on, and then picks the empty text: in search mode only when a query was typed;
     * otherwise the no-files message, with the empty-state action shown only for the whole
     * bookshelf.
     */
    private void showNovels(List<LocalNovelLog> novels) {
        isLoading.set(false);
        emptyMessage.set(null);
        emptyActionVisible.set(false);

        List<LocalNovelLog> sorted = novels == null ? null : sortNovels(novels);
        mergedNovels.o(sorted);

        if (novels == null || novels.isEmpty()) {
            if (isSearchMode()) {
                if (searchQuery.f() != null && searchQuery.f().length() > 0) {
                    emptyMessage.set(getString(R.string.msg_no_related_txt_files));
                }
            } else {
                if (folderPath == null) {
                    emptyMessage.set(getString(R.string.msg_no_txt_files));
                    emptyActionVisible.set(true);
                } else {
                    emptyMessage.set(getString(R.string.msg_no_txt_files));
                }
            }
        }
    }

    /**
     * The stored option and order serve as indexes into the two string arrays, so they must stay
     * within those arrays' bounds.
     */
    private void updateSortInfo() {
        Context context = getContext();
        int sortOption = PrefsUtils.getBookshelfSortOption(context);
        int orderOption = PrefsUtils.getBookshelfSortOrder(context);
        String[] sortOptions = context.getResources().getStringArray(R.array.bookshelf_sorting_options);
        String[] orders = context.getResources().getStringArray(R.array.sorting_order_options);

        sortInfo.set(context.getString(R.string.label_sort_order_info, sortOptions[sortOption], orders[orderOption]));
    }

    /**
     * The second dialog's choice completes the pair begun in onSortOptionSelected, and only then
     * is anything saved.
     */
    private void onSortOrderSelected(int which) {
        savedSortOrder = which;

        applySortOptions();
    }

    /**
     * Checks run in order: empty text is ignored; a string that Patterns.WEB_URL rejects, one
     * without a scheme, or one whose lower-cased scheme does not start with "http" triggers
     * invalidUrlEvent.
     */
    private void addOnlineUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            invalidUrlEvent.o(getString(R.string.msg_invalid_url, url));
            return;
        }

        Uri uri = Uri.parse(url);
        String schema = uri.getScheme();
        if (schema == null) {
            invalidUrlEvent.o(getString(R.string.msg_invalid_url, url));
            return;
        }

        schema = schema.toLowerCase(Locale.US);
        if (!schema.startsWith("http")) {
            invalidUrlEvent.o(getString(R.string.msg_invalid_url, url));
            return;
        }

        // When a plugin supports the site and gives a download URL, the user is asked first
        // (request 13006) and the URL is kept in pendingUrl for onConfirmResult. Otherwise the
        // page URL is downloaded straight into the current folder.
        if (!PluginsHelper.getInstance(getContext()).isSupported(url) || PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(url, true) == null) {
            OnlineDownloadService.startDownload(getContext(), url, folderPath);
        } else {
            pendingUrl = url;
            confirmDialogEvent.o(new ConfirmDialogEvent(13006, getString(R.string.msg_site_supported_continue_or_add),
                    R.string.btn_ok, R.string.btn_continue));
        }
    }

    /**
     * The first sort dialog only records the option and opens the order dialog (request 1004),
     * preselecting the order read in showSortDialog.
     */
    private void onSortOptionSelected(int which) {
        savedSortOption = which;
        String[] values =  getContext().getResources().getStringArray(R.array.sorting_order_options);
        optionDialogEvent.o(
                new OptionDialogEvent(values, savedSortOrder, 1004)
        );
    }

    /**
     * Folder mode limits the clear to read logs under folderPath; otherwise every read log is
     * removed.
     */
    private void deleteReadLogsInDb() {
        if (isFolderMode()) {
            readLogDao.deleteByFolder(folderPath);
        } else {
            readLogDao.deleteAll();
        }
    }

    private LocalNovelDao novelDao;
    private LocalReadLogDao readLogDao;
    /**
     * Built in onLoad from searchQuery or sortKey; mergedNovels observes it.
     */
    private MutableLiveData<List<LocalNovelLog>> sourceNovels;
    /**
     * Created on the first getNovels call and holds the sorted list that getItems hands to the
     * selection logic.
     */
    private MediatorLiveData<List<LocalNovelLog>> mergedNovels;
    public final ObservableBoolean isLoading = new ObservableBoolean(false);
    public final ObservableField<String> emptyMessage = new ObservableField<>();
    public final ObservableBoolean emptyActionVisible = new ObservableBoolean(false);
    public final ObservableField<String> sortInfo = new ObservableField<>();

    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    /**
     * Combined sort value: option times ten plus order, split again in loadLogsBySort.
     */
    private MutableLiveData<Integer> sortKey = new MutableLiveData<>();

    private SingleLiveEvent<OptionDialogEvent> optionDialogEvent = new SingleLiveEvent<>();
    private OptionsResultEvent optionsResultEvent = new OptionsResultEvent();
    private SingleLiveEvent<ConfirmDialogEvent> confirmDialogEvent = new SingleLiveEvent<>();
    private ConfirmResultEvent confirmResultEvent = new ConfirmResultEvent();
    private SingleLiveEvent<EditDialogEvent> editDialogEvent = new SingleLiveEvent<>();
    private EditResultEvent editResultEvent = new EditResultEvent();
    private FileChooseEvent fileChooseEvent = new FileChooseEvent();

    private SnackbarMessage snackbarMessage = new SnackbarMessage();
    private SingleLiveEvent<String> invalidUrlEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Integer> requestCodeEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Void> pickFolderEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Void> pickFileEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<LocalNovelLog> epubOpenEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<LocalNovelLog> largeFileEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<LocalNovelLog> txtOpenEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<LocalNovelLog> folderOpenEvent = new SingleLiveEvent<>();

    private boolean fromActivity;
    private String folderPath;
    private boolean searchMode;
    /**
     * Set when a file or folder picker is requested and cleared when the import ends or is
     * dropped. While it is set, refreshNovels does nothing.
     */
    private boolean importInProgress = false;
    /**
     * URL waiting on the 13006 confirm dialog.
     */
    private String pendingUrl;
    /**
     * Dialog choices not yet saved. They are compared with the preferences in applySortOptions.
     */
    private int savedSortOption;
    private int savedSortOrder;

    public void requestAddUrl() {
        requestCodeEvent.o(1005);
    }

    /**
     * Asks nothing when the shown list is null or empty. Request 13003 leads to
     * clearImportedNovels.
     */
    public void confirmClearImported() {
        if (mergedNovels.f() == null || mergedNovels.f().isEmpty()) {
            return;
        }

        String msg;
        if (isFolderMode()) {
            msg = getString(R.string.msg_clear_import_novels_in_folder);
        } else {
            msg = getString(R.string.msg_clear_import_novels);
        }

        confirmDialogEvent.o(new ConfirmDialogEvent(13003, msg));
    }

    /**
     * Unlike clearing imports, this asks even when the list is empty. Request 13002 leads to
     * clearReadLogs.
     */
    public void confirmClearReadLogs() {
        String msg;

        if (isFolderMode()) {
            msg = getString(R.string.msg_clear_folder_read_logs);
        } else {
            msg = getString(R.string.msg_clear_all_bookshelf_read_logs);
        }

        confirmDialogEvent.o(new ConfirmDialogEvent(13002, msg));
    }

    /**
     * With nothing selected, action mode just ends and no dialog opens; the other two selection
     * confirms below work the same way.
     */
    public void confirmRemoveImported() {
        if (getSelectedCount() == 0) {
            suspendActionMode();
            return;
        }

        String msg = getString(R.string.msg_remove_selected_imported_novels, getSelectedCount());
        confirmDialogEvent.o(new ConfirmDialogEvent(13005, msg));
    }

    public void confirmRemoveReadLogs() {
        if (getSelectedCount() == 0) {
            suspendActionMode();
            return;
        }

        String msg = getString(R.string.msg_remove_selected_items_readlogs, getSelectedCount());
        confirmDialogEvent.o(new ConfirmDialogEvent(13004, msg));
    }

    public void confirmDeleteFiles() {
        if (getSelectedCount() == 0) {
            suspendActionMode();
            return;
        }

        String msg = getString(R.string.msg_delete_selected_files, getSelectedCount());
        confirmDialogEvent.o(new ConfirmDialogEvent(13001, msg));
    }

    /**
     * Selection is keyed by path, so two entries with the same path count as one selected item.
     */
    @Override
    public String getKey(LocalNovelLog item) {
        return item.path;
    }

    SingleLiveEvent<LocalNovelLog> getFolderOpenEvent() {
        return folderOpenEvent;
    }

    SingleLiveEvent<LocalNovelLog> getEpubOpenEvent() {
        return epubOpenEvent;
    }

    public SingleLiveEvent<Integer> getRequestCodeEvent() {
        return requestCodeEvent;
    }

    SingleLiveEvent<LocalNovelLog> getLargeFileEvent() {
        return largeFileEvent;
    }

    SingleLiveEvent<LocalNovelLog> getTxtOpenEvent() {
        return txtOpenEvent;
    }

    public SingleLiveEvent<ConfirmDialogEvent> getConfirmDialogEvent() {
        return confirmDialogEvent;
    }

    public ConfirmResultEvent getConfirmResultEvent() {
        return confirmResultEvent;
    }

    /**
     * Builds the mediator lazily, so sourceNovels must already be set by onLoad. In normal mode
     * the first call also starts loading: a rescan for the download folder, otherwise an animated
     * load. Search mode waits for a query.
     */
    public LiveData<List<LocalNovelLog>> getNovels() {
        if (mergedNovels == null) {
            mergedNovels = new MediatorLiveData<>();
            mergedNovels.addSource(sourceNovels, novels -> {
                showNovels(novels);
            });

            if (!isSearchMode()) {
                boolean reloading = false;
                if (isFolderMode() && AppUtils.isDownloadFolder(getContext(), folderPath)) {
                    reloadFolder();
                    reloading = true;
                }
                if (!reloading) {
                    loadNovels(true);
                }
            }
        }

        return mergedNovels;
    }

    public SingleLiveEvent<EditDialogEvent> getEditDialogEvent() {
        return editDialogEvent;
    }

    public EditResultEvent getEditResultEvent() {
        return editResultEvent;
    }

    public FileChooseEvent getFileChooseEvent() {
        return fileChooseEvent;
    }

    public SingleLiveEvent<Void> getPickFileEvent() {
        return pickFileEvent;
    }

    public SingleLiveEvent<Void> getPickFolderEvent() {
        return pickFolderEvent;
    }

    public SingleLiveEvent<OptionDialogEvent> getOptionDialogEvent() {
        return optionDialogEvent;
    }

    public void showUrlEditDialog() {
        editDialogEvent.o(new EditDialogEvent(1005, null, getString(R.string.label_hint_url)));
    }

    public OptionsResultEvent getOptionsResultEvent() {
        return optionsResultEvent;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * In folder mode it ends action mode, clears the list and shows loading, then rescans on the
     * disk executor. Outside folder mode it just reloads from the database.
     */
    public void reloadFolder() {
        if (isFolderMode()) {
            suspendActionMode();
            // clear list for remaining time
            mergedNovels.o(null);
            isLoading.set(true);
            emptyMessage.set(null);

            NovelApp.diskIO().execute(() -> {
                scanFolderInBackground();
            });
        } else {
            loadNovels(true);
        }
    }

    public String getFolderName() {
        if (folderPath == null) return "";

        File file = new File(folderPath);
        return file.getName();
    }

    /**
     * Skipped while an import is running so the import's empty-state text is not replaced.
     * Otherwise it reloads without clearing the shown list.
     */
    public void refreshNovels() {
        if (importInProgress) {
            return;
        }

        loadNovels(false);
    }

    public String getSearchQuery() {
        return searchQuery.f();
    }

    public SnackbarMessage getSnackbarMessage() {
        return snackbarMessage;
    }

    public SingleLiveEvent<String> getInvalidUrlEvent() {
        return invalidUrlEvent;
    }

    /**
     * The DAOs and the sourceNovels mapping are created here, before getNovels is called. The
     * method chosen for the mapping decides whether query text or the sort key controls the list.
     */
    @Override
    public void onLoad() {
        super.onLoad();

        novelDao = MyDatabase.getInstance(getContext()).localNovelDao();
        readLogDao = MyDatabase.getInstance(getContext()).localReadLogDao();

        updateSortInfo();

        if (searchMode) {
            sourceNovels = (MutableLiveData) Transformations.a(searchQuery, this::searchLogs);
        } else {
            sourceNovels = (MutableLiveData) Transformations.a(sortKey, this::loadLogsBySort);
        }
    }

    /**
     * 1002 is a folder tree, 1001 one or more picked files, and 1003 a file to open. Every path
     * that ends an import without queueing work clears importInProgress so refreshNovels works
     * again.
     */
    public void onActivityResult(final int requestCode, final int result, final Intent data) {
        if (requestCode == 1002) {
            if (result == Activity.RESULT_OK) {
                Uri uri = data.getData();
                DocumentFile folder = DocumentFile.fromTreeUri(getContext(), uri);
                final ContentResolver resolver = getContext().getContentResolver();

                // The tree URI must resolve to a real directory path. After that, read and write
                // permission is made persistable so the folder stays reachable, and the scan runs
                // off the main thread.
                String path = FileUtils.getPath(getContext(), folder.getUri(), true, false);
                if (path == null) {
                    UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                    importInProgress = false;
                } else {
                    File f = new File(path);
                    if (!f.isDirectory()) {
                        importInProgress = false;
                        return;
                    }
                    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    NovelApp.diskIO().execute(() -> {
                        importFolder(path);
                    });
                }
            } else {
                importInProgress = false;
            }
        } else if (requestCode == 1001) {
            if (result == Activity.RESULT_OK) {
                final ContentResolver resolver = getContext().getContentResolver();
                Uri uri = data.getData();
                final List<LocalNovel> files = new ArrayList<>();

                // No ClipData means a single pick. Here problems show a toast and stop the import;
                // in the multi-pick loop below, bad items are skipped without notice.
                ClipData clip = data.getClipData();
                if (clip == null) {
                    DocumentFile file = DocumentFile.fromSingleUri(getContext(), uri);
                    String path = FileUtils.getPath(getContext(), file.getUri(), false, false);
                    // Only files with a local path or a Google Drive URI are accepted. Drive
                    // entries are stored as "GoogleDrive|" plus the URI, and their display name
                    // comes from FileUtils.getFileName.
                    if (path == null && !FileUtils.isGoogleDriveUri(file.getUri())) {
                        UiUtils.showToast(getContext(), R.string.toast_msg_download_first);
                        importInProgress = false;
                        return;
                    }

                    LocalNovel item = new LocalNovel();
                    item.folder = "x";
                    if (FileUtils.isGoogleDriveUri(file.getUri())) {
                        item.path = "GoogleDrive|" + file.getUri();
                        item.name = FileUtils.getFileName(getContext(), file.getUri());
                    } else if (path != null) {
                        item.path = path;
                        item.name = new File(path).getName();
                    }

                    // A known name must end in .txt or .epub. A null name passes this check.
                    if (item.name != null && !item.name.toLowerCase(Locale.US).endsWith(".txt") &&
                            !item.name.toLowerCase(Locale.US).endsWith(".epub")) {
                        UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                        importInProgress = false;
                        return;
                    }

                    item.addedTime = TimeUtils.currentTime();

                    files.add(item);

                    resolver.takePersistableUriPermission(file.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    for (int i = 0, max = clip.getItemCount(); i < max; i++) {
                        ClipData.Item item2 = clip.getItemAt(i);

                        String path = FileUtils.getPath(getContext(), item2.getUri(), false, false);
                        if (path == null && !FileUtils.isGoogleDriveUri(item2.getUri())) {
                            continue;
                        }

                        LocalNovel item = new LocalNovelLog();
                        item.folder = "x";
                        if (FileUtils.isGoogleDriveUri(item2.getUri())) {
                            item.path = "GoogleDrive|" + item2.getUri();
                            item.name = FileUtils.getFileName(getContext(), item2.getUri());
                        } else if (path != null) {
                            item.path = path;
                            item.name = new File(path).getName();
                        }

                        if (item.name != null && !item.name.toLowerCase(Locale.US).endsWith(".txt") &&
                                !item.name.toLowerCase(Locale.US).endsWith(".epub")) {
                            continue;
                        }

                        item.addedTime = TimeUtils.currentTime();

                        files.add(item);

                        resolver.takePersistableUriPermission(item2.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // When every picked item was rejected, nothing is queued and the flag is cleared
                // here.
                if (files.isEmpty()) {
                    importInProgress = false;
                } else {
                    NovelApp.diskIO().execute(() -> {
                        importFiles(files);
                    });
                }
            } else {
                importInProgress = false;
            }
        } else if (requestCode == 1003) {
            if (result == Activity.RESULT_OK) {
                String url = data.getStringExtra("tw.mivetra.easyreader.EXTRA_FILE_URL");
                // Content URIs go through openLocalFile, which uses the resolver's name and size.
                // Plain paths use the File-based EPUB and size checks.
                if (IOUtils.isUri(url)) {
                    LocalNovelLog nv = new LocalNovelLog();
                    nv.folder = folderPath;
                    nv.path = url;
                    nv.name = FileUtils.getFileName(getContext(), IOUtils.toUri(url));
                    openLocalFile(nv);
                } else {
                    File file = new File(url);
                    LocalNovelLog nv = new LocalNovelLog();
                    nv.folder = folderPath;
                    nv.path = file.getAbsolutePath();
                    nv.name = file.getName();
                    if (EPubUtils.isEpubFile(file)) {
                        epubOpenEvent.o(nv);
                    } else if (AppUtils.isLargeFile(file)) {
                        largeFileEvent.o(nv);
                    } else {
                        txtOpenEvent.o(nv);
                    }
                }
            }
        }
    }

    /**
     * Text set from a menu item is ignored; only other callers change the query that drives search
     * results.
     */
    public void setSearchQuery(String searchQuery, boolean fromMenuItem) {
        if (fromMenuItem) return;
        this.searchQuery.o(searchQuery);
    }

    /**
     * Checks go in this order: content URI first, then whether the path exists (with separate
     * folder and file messages), then folders open as folders, and only then EPUB, large file or
     * plain text.
     */
    @Override
    protected void openItem(LocalNovelLog item) {
        if (IOUtils.isUri(item.path)) {
            openLocalFile(item);
            return;
        }

        File file = new File(item.path);
        if (!file.exists()) {
            if (item.isFolder()) {
                snackbarMessage.o(getString(R.string.msg_folder_not_exist));
            } else {
                snackbarMessage.o(getString(R.string.msg_txt_file_not_exist));
            }
            return;
        }

        if (item.isFolder()) {
            folderOpenEvent.o(item);
            return;
        }

        if (EPubUtils.isEpub(item.path)) {
            epubOpenEvent.o(item);
        } else if (AppUtils.isLargeFile(file)) {
            largeFileEvent.o(item);
        } else {
            txtOpenEvent.o(item);
        }
    }

    /**
     * Dispatches by the request code used when each dialog was opened. Except for 13006, nothing
     * happens when the dialog is not confirmed.
     */
    public void onConfirmResult(final ConfirmResultEvent.Result result) {
        if (result == null) return;

        switch (result.requestCode) {
            case 13003:
                if (result.confirmed) {
                    clearImportedNovels();
                }
                break;
            case 13002:
                if (result.confirmed) {
                    clearReadLogs();
                }
                break;
            case 13005:
                if (result.confirmed) {
                    removeSelectedImported();
                }
                break;
            case 13004:
                if (result.confirmed) {
                    removeSelectedReadLogs();
                }
                break;
            case 13001:
                if (result.confirmed) {
                    deleteSelectedFiles();
                }
                break;
            // Both answers start a download: confirmed uses the plugin's download URL for
            // pendingUrl, any other answer downloads pendingUrl itself.
            case 13006:
                if (result.confirmed) {
                    OnlineDownloadService.startDownload(getContext(), PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(pendingUrl, true), folderPath);
                } else {
                    OnlineDownloadService.startDownload(getContext(), pendingUrl, folderPath);
                }
                break;
        }
    }

    public void onEditResult(final EditResultEvent.Result result) {
        if (result == null) return;

        if (result.requestCode == 1005) {
            addOnlineUrl(result.text);
        }
    }

    /**
     * 1002 scans the chosen folder and 1001 adds a single file, both on the disk executor.
     */
    public void onFileChosen(final FileChooseEvent.Result result) {
        if (result == null) return;

        switch (result.requestCode) {
            case 1002:
                NovelApp.diskIO().execute(() -> {
                    importPickedFolder(result);
                });
                break;
            case 1001:
                NovelApp.diskIO().execute(() -> {
                    addPickedFile(result);
                });
                break;
        }
    }

    @Override
    protected List<LocalNovelLog> getItems() {
        return mergedNovels.f();
    }

    /**
     * 1003 and 1004 are the two steps of the sort dialog. 1005 picks the import source: choice 0
     * opens the folder picker, any other the file picker.
     */
    public void onOptionsResult(final OptionsResultEvent.Result result) {
        if (result == null) return;

        switch (result.requestCode) {
            case 1003:
                onSortOptionSelected(result.which);
                break;
            case 1004:
                onSortOrderSelected(result.which);
                break;
            case 1005:
                if (result.which == 0) {
                    // For a folder pick, importInProgress is set only on API levels above KitKat;
                    // for a file pick it is always set.
                    importInProgress = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
                    pickFolderEvent.call();
                } else {
                    importInProgress = true;
                    pickFileEvent.call();
                }
                break;
        }
    }

    /**
     * Loads the stored values into the saved fields before the first dialog, so leaving the order
     * unchanged keeps the current one.
     */
    public void showSortDialog() {
        savedSortOption = PrefsUtils.getBookshelfSortOption(getContext());
        savedSortOrder = PrefsUtils.getBookshelfSortOrder(getContext());

        Resources res = getContext().getResources();
        optionDialogEvent.o(
                new OptionDialogEvent(res.getStringArray(R.array.bookshelf_sorting_options), savedSortOption, 1003)
        );
    }

    /**
     * An empty folderPath counts the same as none.
     */
    public boolean isFolderMode() {
        return !TextUtils.isEmpty(folderPath);
    }

    public boolean isFromActivity() {
        return fromActivity;
    }

    public boolean isSearchMode() {
        return searchMode;
    }
}
