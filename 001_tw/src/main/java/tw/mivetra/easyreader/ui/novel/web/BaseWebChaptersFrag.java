/*
 * Loads a web novel's chapter list from an on-disk cache and keeps the rows visible on screen in
 * step with events from the event bus. The static hasChaptersCache finds the cache's "chapters"
 * index file, first copying it from the old storage location if it is missing.
 * loadChaptersFromCache reads that index and then its numbered JSON data files into a
 * LoadChaptersResult. host, novelName and novelUrl come from the fragment arguments in onCreate.
 * Once the view exists, a BusEventObserver tied to the view lifecycle sends Chapter, DLQueue,
 * task-result and map events to methods that redraw only the rows currently shown.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.tasks.CCChapterTaskFragment;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFrag;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public abstract class BaseWebChaptersFrag extends BaseChaptersFrag<LoadChaptersResult> implements OnPopupListener<Integer> {

    /**
     * Filled from the fragment arguments in onCreate; Bundle.getString gives null for any argument
     * that was not supplied.
     */
    protected String host;
    protected String novelName;
    protected String novelUrl;

    /**
     * Stays null until something assigns it; every refresh method returns early while it is null,
     * and getItemCount then reports 0.
     */
    protected ChaptersAdapter adapter = null;

    /**
     * 检查章节列表缓存是否存在, 不存在时从旧的存储位置复制
     */
    protected static boolean hasChaptersCache(Context context, String host, String novelName, String novelUrl) {
        // A null base path means no cache directory could be resolved, so the cache is reported as
        // absent.
        String basePath = IOUtils.getNovelCacheDir(context, PrefsHelper.getInstance(context).getStorageRoot(), host, novelName, novelUrl);
        if (basePath == null) {
            return false;
        }
        // The cache counts as present only when the "chapters" index file exists in this
        // directory.
        File f = new File(basePath, "chapters");
        if (f.exists()) {
            return true;
        }

        // copy old files
        File sc = IOUtils.getOldStorageDir(context);
        if (sc == null) {
            return f.exists();
        }

        String oldPathNewName = IOUtils.getNovelDirPath(context, sc.getAbsolutePath(), host, novelName, novelUrl, true);
        if (oldPathNewName == null) {
            return false;
        }

        File oldPathNew = new File(oldPathNewName);
        File[] oldFiles = oldPathNew.listFiles();
        if (oldFiles == null || oldFiles.length == 0) {
            return false;
        }

        // Copies each regular file whose name begins with "chapters" into the new directory. A
        // copy that throws IOException is skipped, so the result depends only on whether the index
        // file exists afterwards.
        for (File srcFile : oldFiles) {
            if (!srcFile.isFile()) {
                continue;
            }
            if (!srcFile.getName().startsWith("chapters")) {
                continue;
            }

            FileObj destFile = new FileObj(context, new File(basePath, srcFile.getName()));
            try {
                destFile.copyFrom(new FileInputStream(srcFile));
            } catch (IOException e) {
            }
        }

        return f.exists();
    }

    /**
     * @param excludeGroups 是否包含分组章节
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected static void loadChaptersFromCache(Context context, File idx, boolean excludeGroups, LoadChaptersResult msgs) {
        // Declared outside the try so that the finally block can close whichever reader is still
        // open when an exception leaves the loop.
        Reader reader = null;
        BufferedReader r = null;
        FileObj src = new FileObj(context, idx);
        try {
            Gson gson = new GsonBuilder().create();
            // An index that cannot be read is deleted, and an error is flagged unless one is
            // already set. msgs.chapters and chaptersCount are then left untouched.
            ChaptersCacheFile fdata = IOUtils.readChaptersCacheFile(src);
            boolean hasCache = true;
            if (fdata == null) {
                src.delete();
                hasCache = false;
            }

            if (!hasCache) {
                if (!msgs.hasErr()) {
                    msgs.err = true;
                }
                return;
            }

            msgs.chaptersCount = fdata.chapters_count;
            // Capacity is the stored count plus one; for example, 120 chapters gives an initial
            // capacity of 121.
            msgs.chapters = new ArrayList<>(fdata.chapters_count + 1);
            if (fdata.chapters_count > 0) {

                FileObj dstData;
                List<Chapter> sr;
                // Reads data files 0 through datafile_count-1 from the index's directory, each
                // named from base_datafile and its number. Chapters are appended in file order, so
                // a file that is empty or parses to null adds nothing.
                for (int k = 0; k < fdata.datafile_count; k++) {
                    String fname = IOUtils.getDataFilePath(idx.getParent(), fdata.base_datafile, k);
                    dstData = new FileObj(context, fname);
                    reader = dstData.getReader();
                    r = new BufferedReader(reader);
                    sr = gson.fromJson(r, new TypeToken<List<Chapter>>() {
                    }.getType());

                    // Closed and set to null at once, so the finally block does not close this
                    // reader a second time.
                    IOUtils.closeQuietly(r);
                    r = null;
                    reader = null;

                    // reset log state
                    if (sr == null || sr.isEmpty()) {
                        continue;
                    }
                    // Every loaded chapter starts with hasLog set to 0, whatever value was stored
                    // on disk.
                    for (Chapter e : sr) {
                        e.hasLog = 0;
                    }

                    // Group entries that have a url get their sub-chapters from a separate file
                    // found from that url in the same directory, and these are nested into
                    // e.chapters. A group whose file is missing keeps only what it already had. In
                    // the other branch, no group files are read.
                    if (excludeGroups) {
                        for (Chapter e : sr) {
                            msgs.chapters.add(e);
                            if (e.isGroup && e.url != null) {
                                File groupsFile = IOUtils.getFileForUrl(idx.getParentFile(), e.url, false);
                                FileObj gidx = new FileObj(context, groupsFile);
                                if (gidx.exists()) {
                                    // There is no catch here, so a failure while parsing a group
                                    // file goes to the outer catch. That ends the whole load with
                                    // an error, but chapters added before the failure stay in
                                    // msgs.chapters.
                                    try {
                                        reader = gidx.getReader();
                                        r = new BufferedReader(reader);
                                        List<Chapter> svr = gson.fromJson(r, new TypeToken<List<Chapter>>() {
                                        }.getType());
                                        if (svr != null && !svr.isEmpty()) {
                                            for (Chapter s : svr) {
                                                s.hasLog = 0;
                                            }
                                            e.chapters.addAll(svr);
                                        }
                                    } finally {
                                        IOUtils.closeQuietly(r);
                                        r = null;
                                        reader = null;
                                    }
                                }
                            }
                        }
                    } else {
                        msgs.chapters.addAll(sr);
                    }
                }
            }
        } catch (Exception e) {
            // Only the first error is kept; errmsg is set only when no error was flagged before.
            if (!msgs.hasErr()) {
                msgs.err = true;
                msgs.errmsg = e.toString();
            }
        } finally {
            IOUtils.closeQuietly(r);
        }
    }

    @Override
    protected int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * A result is usable only when none of the four failure flags is set.
     */
    protected boolean isResultValid(LoadChaptersResult result) {
        return !result.err && !result.unexpected && !result.forbidden && !result.verify;
    }

    /**
     * 重新渲染状态有变化的可见章节
     */
    public void refreshChangedChapters(HashMap<String, Chapter> refresh) {

        if (adapter == null) {
            return;
        }

        if (isUiUnavailable()) {
            return;
        }

        // Only positions between the first and last visible rows are checked. A position maps to
        // its child view by subtracting the first visible position; for example, with rows 40 to
        // 50 on screen, position 42 is child 2.
        ListView listView = getListView();
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        Chapter e;
        Chapter ua;
        View view;

        for (int i = start; i <= end; i++) {
            e = adapter.getItem(i);
            if (e == null || e.url == null) {
                continue;
            }
            ua = refresh.get(e.url);
            // When the chapter reports a change against its map entry (which is null when its url
            // is not in the map), getView is called with the existing row view so the row is
            // rebound in place.
            if (e.isChangedAndSet(ua)) {
                // rerender view item.
                view = listView.getChildAt(i - start);
                if (view != null) {
                    listView.getAdapter().getView(i, view, listView);
                }
            }
        }
        // The whole map then goes to the adapter, including entries for rows the loop did not
        // visit.
        adapter.mergeChapterState(refresh);
    }

    public void updateChapter(Chapter e) {
        if (adapter == null) {
            return;
        }
        if (isUiUnavailable()) {
            return;
        }
        if (e.url == null) {
            return;
        }

        // If the adapter item for the index found is null, the update stops.
        int refpos = adapter.indexOfChapter(e);
        Chapter c = adapter.getItem(refpos);
        if (c == null) {
            return;
        }

        // update status
        c.foFile[5] = e.foFile[0];

        ListView ls = getListView();
        int start = ls.getFirstVisiblePosition();
        int end = ls.getLastVisiblePosition();
        if (refpos >= start && refpos <= end) {
            View view = ls.getChildAt(refpos - start);
            ls.getAdapter().getView(refpos, view, ls);
        }
    }

    /**
     * 当章节下载完后,刷新章节状态
     */
    public void updateChapterFile(DLQueue e) {

        if (adapter == null) {
            return;
        }
        if (!e.isCompleted()) {
            return;
        }

        if (e.file == null) {
            return;
        }
        // A probe Chapter carrying only the url is used to find the position. It is then replaced
        // by the adapter's own instance, whose first file slot is set to the downloaded file.
        // Downloads that are not complete, or have no file, are ignored.
        Chapter c = new Chapter();
        c.url = e.url;

        int refpos = adapter.indexOfChapter(c);
        c = adapter.getItem(refpos);
        if (c == null) {
            return;
        }
        c.foFile[0] = new FileObj(getContext(), e.file);

        ListView ls = getListView();
        int start = ls.getFirstVisiblePosition();
        int end = ls.getLastVisiblePosition();
        if (refpos >= start && refpos <= end) {
            View view = ls.getChildAt(refpos - start);
            ls.getAdapter().getView(refpos, view, ls);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without arguments.
        Bundle args = requireArguments();
        host = args.getString("ARGUMENT_HOST");
        novelName = args.getString("ARGUMENT_NOVEL_NAME");
        novelUrl = args.getString("ARGUMENT_NOVEL_URL");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer is tied to the view's lifecycle rather than the fragment's, so event
        // handling follows the view.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
        // The table-of-contents label shows the current sort direction from preferences.
        String label = PrefsUtils.isSortAscending(getContext())
                ? getString(R.string.label_old_to_new)
                : getString(R.string.label_new_to_old);
        binding.tocLabel.setText(getString(R.string.label_toc_w_args, label));
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    @Override
    protected int getViewType() {
        return 2;
    }

    /**
     * Does nothing here. BusEventListener calls it with the task result count, but only when that
     * count is positive.
     */
    public void onPopupSelected(Integer selectedIdx) {

    }

    /**
     * Otto sends each event to the handler whose parameter type matches it; the two onBusEvent
     * methods are told apart only by their parameter types.
     */
    private class BusEventListener {

        @Subscribe
        public void onBusEvent(Chapter e) {
            BaseWebChaptersFrag.this.updateChapter(e);
        }

        @Subscribe
        public void onBusEvnet(DLQueue e) {
            BaseWebChaptersFrag.this.updateChapterFile((e));
        }

        @Subscribe
        public void onEvent(CCChapterTaskFragment.Result event) {
            // A result with a count of zero or less triggers nothing.
            if (event.getCount() > 0) {
                BaseWebChaptersFrag.this.onPopupSelected(event.getCount());
            }
        }

        @Subscribe
        public void onBusEvent(HashMap<String, Chapter> event) {
            BaseWebChaptersFrag.this.refreshChangedChapters(event);
        }
    }
}
