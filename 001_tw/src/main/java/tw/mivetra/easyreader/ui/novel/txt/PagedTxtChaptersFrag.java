/*
 * Builds and shows the table of contents for a plain-text novel as a list of page entries. A
 * background loader reuses a JSON chapter list cached in the bookshelf folder. When there is no
 * cache, or a rebuild is requested, it picks or detects the text encoding, scans the file line by
 * line for title-like lines and fixed-size line blocks, and writes the result to the cache. It
 * then attaches the last read position and read-log flags from the database. The result is posted
 * through a Handler, fed to the list adapter and handed to the hosting activity through
 * OnTxtListener, which also supplies the current page for scrolling and receives page jumps. In
 * selection mode the user can clear read logs for chosen entries after confirming a dialog whose
 * answer arrives over the event bus.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ListItemChapterBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterSepBinding;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFrag;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

public class PagedTxtChaptersFrag extends BaseChaptersFrag<PagedTxtChaptersFrag.LoadDataResult> {

    private static final String logTag = PagedTxtChaptersFrag.class.getSimpleName();

    private String novelName;
    private String novelFolder;
    private String novelPath;

    private MyAdapter adapter;

    private OnTxtListener txtListener = null;

    /**
     * Becomes true once a result has been shown or chapters were taken from the listener; it is
     * passed to the loader as its rebuild flag, so only the first load may reuse the cache file.
     */
    private boolean dataLoaded = false;

    /**
     * Tags the confirm dialog so that BusEventListener acts only on results of this fragment's
     * clear-readlogs question.
     */
    final static String clearReadlogsEvent = logTag + "EV_CLEAR_READLOGS";

    @Override
    protected Loader<LoadDataResult> onCreateLoader(int id, Bundle args) {
        return new DataLoader(getContext(), novelFolder, novelPath, dataLoaded);
    }

    @Override
    protected boolean onCreateActionMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_txt_chapters, menu);
        // Switches the adapter into showing the per-row selection views; onDestroyActionMode
        // switches it back.
        adapter.setSelectionMode(true);
        return true;
    }

    @Override
    protected void onDestroyActionMode(ActionMode mode) {
        // After selection ends, the list returns to the listener's last page, where -1 means the
        // listener has none to report.
        int lastPageIdx = txtListener.getLastPageIdx();
        if (lastPageIdx != -1) {
            scrollToPosition(lastPageIdx, false, 0);
        }
        adapter.setSelectionMode(false);
    }

    /**
     * Produces a LoadDataResult off the main thread, either from the cache file or by scanning the
     * text; failures are reported through the failed flag and errorMessage instead of being
     * thrown.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<LoadDataResult> {

        private final String folder;
        private final String path;

        private final boolean rebuild;

        DataLoader(Context context, String folder, String path, boolean rebuild) {
            super(context);
            this.folder = folder;
            this.path = path;
            this.rebuild = rebuild;
        }

        /**
         * A null list writes nothing; on an IOException the partly written file is deleted, so the
         * next load does not parse a truncated cache.
         */
        private void writeCache(File file, List<PagedTxtChapter> chapters) {

            if (chapters == null) {
                return;
            }

            Writer writer = null;
            try {
                writer = new FileWriter(file);
                String s = JsonUtils.toJson(chapters);
                writer.write(s);
                writer.flush();
            } catch (IOException e) {
                file.delete();
            } finally {
                IOUtils.closeWriter(writer);
            }
        }

        @Override
        public LoadDataResult loadInBackground() {

            if (rebuild) {
                SystemClock.sleep(500);
            }

            Context context = getContext();
            // Maximum number of untitled lines an entry may span before the scanner starts a new
            // numbered block.
            int preference = PrefsUtils.getLinesPerChapter(context);
            LoadDataResult result = new LoadDataResult();

            int encoding_option = PrefsHelper.getInstance(context).getTextEncoding();
            LineNumberReader lnr = null;
            try {
                String bookshelf_path = ToolUtils.getDirPath(context, "bookshelf");

                // Without a bookshelf directory there is nowhere to keep the cache, so loading
                // stops with a generic error.
                if (bookshelf_path == null) {
                    result.failed = true;
                    result.errorMessage = context.getString(R.string.msg_unexpected_error2);
                    return result;
                }

                // clean up old files
                String baseName = IOUtils.getFileName(path);
                // A hidden file with this dotted name next to a plain-path source is deleted;
                // content URIs are skipped because they have no parent folder on disk.
                String name = "." + baseName + "_easyreader";
                if (!IOUtils.isContentUri(path)) {
                    File file = new File(path);
                    File parent = file.getParentFile();
                    File readable_file = new File(parent, name);
                    if (readable_file.exists()) {
                        FileObj f = new FileObj(context, readable_file);
                        f.delete();
                    }
                }

                File bookshelf_dir = new File(bookshelf_path);
                name = baseName + "_easyreader";
                File readable_file = new File(bookshelf_dir, name);

                // On rebuild the cache is removed so that the scanning branch below runs instead
                // of the JSON read.
                if (rebuild && readable_file.exists()) {
                    readable_file.delete();
                }

                Gson gson = null;
                BufferedReader reader = null;

                // Cache hit: the JSON is read back as a generic list through a TypeToken; the
                // read-log marking further down still runs on it.
                if (readable_file.exists()) {
                    gson = new GsonBuilder().create();

                    try {
                        reader = new BufferedReader(new FileReader(readable_file));
                        Type listtype = new TypeToken<List<PagedTxtChapter>>() {
                        }.getType();
                        result.chapters = gson.fromJson(reader, listtype);
                    } finally {
                        IOUtils.closeReader(reader);
                    }
                } else {

                    String encoding = null;
                    // Options 1 to 4 select a fixed charset and 0 means detection; any other value
                    // leaves encoding null, and creating the reader below then fails into the
                    // outer catch as a load failure.
                    if (encoding_option != 0) {
                        switch (encoding_option) {
                            case 1:
                                encoding = "utf-8";
                                break;
                            case 2:
                                encoding = "big5";
                                break;
                            case 3:
                                encoding = "big5-hkscs";
                                break;
                            case 4:
                                encoding = "gbk";
                                break;
                        }
                    } else {
                        InputStream is = null;
                        UniversalDetector detector = new UniversalDetector(null);
                        try {

                            is = IOUtils.openInputStream(getContext(), path);
                            byte[] buf = new byte[1024];
                            int nread;
                            // Feeds the detector 1 KB at a time and stops at end of file or as
                            // soon as the detector reports it is done.
                            while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
                                detector.handleData(buf, 0, nread);
                            }
                            detector.a();
                            encoding = detector.getDetectedCharset();
                            if (encoding == null) {
                                encoding = null;
                            }
                            detector.e();
                        } finally {
                            IOUtils.closeStream(is);
                        }
                        // When detection yields no charset, the file is not scanned and a specific
                        // error message is returned.
                        if (encoding == null) {
                            result.failed = true;
                            result.errorMessage = context.getString(R.string.msg_fail_to_detect_encoding);
                            return result;
                        }
                    }

                    result.chapters = new ArrayList<>(12);
                    PagedTxtChapter ch = new PagedTxtChapter();
                    ch.name = "前言";
                    ch.page_idx = 0;
                    ch.from_line = 0;
                    result.chapters.add(ch);

                    // Matches a line that is only 序 with optional spaces, or a line that begins
                    // with 楔 followed by whitespace.
                    Pattern p1 = Pattern.compile("^\\s*序\\s*$|^\\s*楔\\s+");
                    // Group 2 is a 第-number marker using Chinese numerals or digits and ending in
                    // one of 部卷捲章回話, and it must be followed by whitespace; group 1 is whatever
                    // text precedes it.
                    Pattern p2 = Pattern.compile("(.*)\\s*(第\\s*[零一二三四五六七八九十百千0-9]+\\s*[部卷捲章回話])\\s+");
                    // Applied to the lowercased line: optional ﹛, ☆ or 、 marks, then the word
                    // chapter followed by whitespace.
                    Pattern p3 = Pattern.compile("^[﹛☆、]*\\s*chapter\\s+");

                    // A line that starts with digits and ends with whitespace plus digits, for
                    // example "12 The Gate 3".
                    Pattern p5 = Pattern.compile("^\\s*\\d+.+\\s+\\d+$");

                    Pattern p7 = Pattern.compile("卷\\s*[零一二三四五六七八九十百千0-9]+.+\\d+");

                    // A 第-number marker that ends the line, so unlike p2 it needs no trailing
                    // whitespace.
                    Pattern p8 = Pattern.compile("\\s*(第\\s*[零一二三四五六七八九十百千0-9]+\\s*[部卷捲章回話])\\s*$");


                    String line;
                    // count is set to 1 on any line that starts a new entry; j counts lines since
                    // the last entry began; i is the index the next entry would take.
                    int count = 0;
                    boolean multi_line_match = false;
                    int i = 0, j = 0;
                    // index of the current line in the text
                    int lineIdx = 0;

                    // One Matcher is reused for every line, switching patterns with reset and
                    // usePattern.
                    Matcher m = p1.matcher("");
                    boolean trans = PrefsUtils.shouldConvertChinese(context);
                    LangUtils lang = LangUtils.getInstance(context);
                    // picked is the index of the most recent titled entry and name2 its normalized
                    // name; both name the numbered blocks that follow it.
                    int picked = -1;
                    String name2 = "";

                    // If the reader cannot be built, for example because of an unsupported
                    // charset, lnr stays null, so the raw stream is closed here before rethrowing.
                    InputStream lnrStream = IOUtils.openInputStream(getContext(), path);
                    try {
                        lnr = new LineNumberReader
                                (new InputStreamReader(lnrStream, encoding));
                    } catch (Exception e) {
                        IOUtils.closeStream(lnrStream);
                        throw e;
                    }
                    while ((line = lnr.readLine()) != null) {

                        i = result.chapters.size();
                        // whether the chapter takes its title from the text
                        boolean titled = false;

                        // The contains checks are cheap filters that skip the regex on most lines.
                        if ( (line.contains("序") || line.contains("楔")) &&
                                m.reset(line).usePattern(p1).find()) {
                            multi_line_match = false;
                            ch = new PagedTxtChapter();
                            ch.name = lang.convert(line.trim(), trans);
                            ++count;
                        } else if (line.contains("第") &&
                                (line.contains("部") ||
                                        line.contains("卷") ||
                                        line.contains("捲") ||
                                        line.contains("章") ||
                                        line.contains("回") ||
                                        line.contains("話")) &&
                                m.reset(line).usePattern(p2).find()) {

                            // A p2 match counts as a title only if at most 10 characters precede
                            // the marker and the line has no 。. Otherwise the else-if chain ends
                            // here, so this line cannot also trigger a block split.
                            if (m.group(1).trim().length() <= 10 && line.indexOf("。") == -1) { // chapter title

                                // A title line longer than 60 characters keeps only the marker as
                                // its name. Its entry starts at this line itself, because the rest
                                // of the line is body text.
                                if (line.length() > 60) {
                                    multi_line_match = true;
                                    line = m.group(2).trim(); // 如果發現此行超過 chapter title 正常長度, 把非 matched 的部份摒棄
                                } else {
                                    multi_line_match = false;
                                }

                                ch = new PagedTxtChapter();
                                ch.name = lang.convert(line.trim(), trans);
                                titled = true;
                                ++count;
                            }

                        } else if (m.reset(line.toLowerCase()).usePattern(p5).find() ||
                                m.reset(line.toLowerCase()).usePattern(p7).find() ||
                                m.reset(line.toLowerCase()).usePattern(p8).find()) {
                            ch = new PagedTxtChapter();
                            ch.name = lang.convert(line.trim(), trans);
                            titled = true;
                            ++count;
                        } else if (line.toLowerCase().contains("chapter")
                                && m.reset(line.toLowerCase()).usePattern(p3).find()) {
                            ch = new PagedTxtChapter();
                            // ﹛ is stripped from the displayed name because p3 allows it before
                            // the word chapter.
                            ch.name = lang.convert(line.replace("﹛", "").trim(), trans);
                            titled = true;
                            ++count;
                        } else if (j > preference) {
                            // start a new chapter after every n lines of content
                            ch = new PagedTxtChapter();
                            // Example: with no titled entry yet and i = 3, the name is "之 4"; if
                            // the last titled entry sits at index 5, the block at index 6 becomes
                            // "name2 (2)", with the titled entry counted as part 1.
                            if (picked < 0) {
                                ch.name = "之 " + (i + 1);
                            } else {
                                ch.name = name2 + " (" + (i + 1 - picked) + ")";
                            }
                            ++count;
                        }

                        if (count > 0) {
                            if (titled) {
                                // Each titled name is normalized and remembered, so later numbered
                                // blocks reuse the normalized form.
                                name2 = ToolUtils.normalizeChapterName(ch.name);
                                ch.name = name2;
                                picked = i;
                            }
                            // page_idx equals the entry's position in the list; onChapterClicked
                            // relies on this when it passes a list position as the page.
                            ch.page_idx = i;
                            ch.not_add_line = multi_line_match;
                            // Entries normally start on the line after their title line; a long
                            // title line keeps its own line because it carries body text.
                            if (multi_line_match) {
                                ch.from_line = lineIdx;
                            } else {
                                ch.from_line = lineIdx + 1;
                            }
                            result.chapters.add(ch);
                            multi_line_match = false;
                            // j restarts at 0 and is incremented below, so with a preference of
                            // 100 an entry started at line L is followed by a block no earlier
                            // than line L + 101.
                            j = 0; // reset line count for another chapter
                            count = 0;
                        }

                        ++lineIdx;
                        ++j;
                    }

                    if (lnr != null) {
                        IOUtils.closeReader(lnr);
                    }

                    // drop the leading preface entry when the first chapter starts at the top
                    i = result.chapters.size();
                    if ( i > 1 ) {
                        ch = result.chapters.get(1);
                        int firstLine = ch.not_add_line? 0 : 1;
                        if ( ch.from_line == firstLine ) {
                            result.chapters.remove(0);
                            for ( PagedTxtChapter ch2 : result.chapters ) {
                                --ch2.page_idx;
                            }
                        }
                    }

                    // The cache is written only after a fresh scan, never after a cache read.
                    writeCache(readable_file, result.chapters);
                }
            } catch (Exception e) {
                result.failed = true;
                result.errorMessage = context.getString(R.string.msg_fail_to_load) + e.toString();
            } finally {
                IOUtils.closeReader(lnr);
            }

            if (!result.failed) {
                // Preference defaults for page index and vertical offset are passed with path and
                // folder to the last-read-position lookup.
                int page_idx = PrefsUtils.getDefaultPageIdx(getContext());
                int verticalOffset = PrefsUtils.getDefaultOffset(getContext());

                result.lastReadPosition =
                        MyDatabase.getInstance(getContext()).readPositionDao()
                                .getLastReadPosition(path, folder, page_idx, verticalOffset);

                int readlog_preference = PrefsUtils.getReadLogMode(getContext());
                // Read-log mode 0 skips the log lookup, leaving every hasLog unchanged.
                if (readlog_preference != 0) {
                    List<Integer> pages = null;
                    // With no folder the logs are looked up by path alone; otherwise by folder and
                    // path together.
                    if (TextUtils.isEmpty(folder)) {
                        pages = MyDatabase.getInstance(getContext()).readLogDao().findPagesByPath(path);
                    } else {
                        pages = MyDatabase.getInstance(getContext()).readLogDao().findPagesByFolder(folder, path);
                    }

                    if (!pages.isEmpty() && result.chapters != null && !result.chapters.isEmpty()) {
                        // Logged page indexes are collected into a set; get returns false for any
                        // page without a log, so entries are also cleared, not only marked.
                        SparseBooleanArray marked = new SparseBooleanArray(result.chapters.size());
                        for (Integer pageIdx : pages) {
                            marked.put(pageIdx, true);
                        }
                        if (marked.size() > 0) {
                            for (PagedTxtChapter ch : result.chapters) {
                                ch.hasLog = marked.get(ch.page_idx);
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    @Override
    protected void deliverResult(Loader<LoadDataResult> loader, LoadDataResult data) {
        // hand the result over to the handler's queue
        Message message = handler.obtainMessage();
        message.obj = data;
        handler.sendMessage(message);
    }

    private final Handler handler = new Handler( msg -> {
        // Results arriving after the view is gone are dropped, so no binding or adapter work runs
        // on a destroyed view.
        if ( isViewDestroyed() ) return false;

        LoadDataResult r = (LoadDataResult) msg.obj;
        // Set even for a failed load, so the next load through onCreateLoader always rebuilds.
        dataLoaded = true;

        if (r.failed) {
            // Without a specific message from the loader, the generic chapter-load failure text is
            // shown.
            if (r.errorMessage == null) {
                setEmptyMessage(R.string.msg_fail_to_load_chapter);
            } else {
                setEmptyText(r.errorMessage);
            }
            showEmptyView();
            return true;
        }

        adapter.setChapters(r.chapters);

        // Scrolling reads the listener's last page, so it works before the listener is given the
        // new chapters.
        scrollToCurrentChapter();

        if ( txtListener != null ) {
            txtListener.setChapters(r.chapters, r.lastReadPosition);
        }

        return true;

    });

    /**
     * Does nothing without an attached listener; otherwise scrolls to the listener's last page
     * index.
     */
    private void scrollToCurrentChapter() {
        if ( txtListener == null ) return;

        int current = txtListener.getLastPageIdx();
        scrollToPosition(current, true, 0);
    }

    /**
     * Blocks listener scrolling, empties the list and choices, shows progress and starts loader 0
     * again; because dataLoaded is set by then, this run rebuilds the cache.
     */
    @Override
    public void reloadChapters() {

        if ( txtListener != null ) {
            txtListener.disableScroll();
        }

        adapter.clear();
        clearChoices();
        hideEmptyView();
        setListShown(false);
        showProgress();
        getLoaderManager().f(0, null, this);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_clear_readlog) {
            confirmClearReadlogs(mode);
            return true;
        } else {
            return super.onActionItemClicked(mode, item);
        }
    }

    /**
     * With nothing selected the action mode just ends; otherwise a confirm dialog quoting the
     * count is shown, and its answer is handled in BusEventListener.
     */
    private void confirmClearReadlogs(ActionMode mode) {
        Integer[] positions = getSelectedPositions();
        if (positions.length == 0) {
            mode.finish();
        } else {
            String msg =
                    getString(R.string.msg_remove_selected_chapters_readlogs, positions.length);
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(clearReadlogsEvent);
            builder.setMessage(msg);
            ConfirmDialog d = ConfirmDialog.newInstance(builder.build());
            d.show(getParentFragmentManager());
        }
    }

    @Override
    protected int getChapterCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * The host must implement OnTxtListener or attaching throws; the bus registration made here is
     * undone in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BusHelper.getInstance().register(this);
        if ( context instanceof OnTxtListener ) {
            txtListener = (OnTxtListener) context;
        } else {
            throw new RuntimeException("Activity is not instance of OnTxtChaptersListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Name, folder and path come from required arguments, and novelPath is the source that
        // every load reads.
        Bundle args = requireArguments();
        novelName = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
        novelFolder = args.getString("tw.mivetra.easyreader.extras.EXTRA_FOLDER");
        novelPath = args.getString("tw.mivetra.easyreader.extras.EXTRA_PATH");
    }

    @Override
    public void onDetach() {
        txtListener = null;
        BusHelper.getInstance().unregister(this);
        super.onDetach();
    }

    /**
     * Clock and battery texts update only while a binding exists; a refresh reloads only if the
     * command is active and the fragment is visible to the user.
     */
    @Subscribe
    public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        if (binding != null) {
            if (cmd.id == R.id.novel_cmd_update_clock) {
                binding.clock.setText(cmd.clockText);
            } else if (cmd.id == R.id.novel_cmd_update_battery) {
                binding.battery.setText(cmd.batteryText);
            }
        }
        if (getUserVisibleHint() && cmd.active && cmd.id == R.id.nav_menu_refresh) {
            reloadChapters();
        }
    }

    /**
     * A separate bus subscriber whose registration is handed to a BusEventObserver on the view
     * lifecycle in onViewCreated.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result r) {
            if (clearReadlogsEvent.equals(r.getEvent()) && r.isPositive()) {
                // Positions are read again here because the selection is still active until
                // finishActionMode runs below.
                Integer[] positions = getSelectedPositions();
                int size = positions.length;
                List<String> ids = new ArrayList<>(size);
                File file = new File(novelPath);
                for (int pos : positions) {
                    PagedTxtChapter ch = adapter.getItem(pos);
                    if (ch == null) {
                        continue;
                    }
                    // Log ids have the form absolute path, underscore, page index, for example
                    // "/sdcard/a.txt_3"; hasLog is cleared in memory at once, before the database
                    // delete runs.
                    String id = file.getAbsolutePath() + "_" + ch.page_idx;
                    ch.hasLog = false;
                    ids.add(id);
                }

                if (!ids.isEmpty()) {
                    // The delete runs on the app executor; the toast reports the selected count
                    // without waiting for it.
                    NovelApp.getExecutor().execute(() -> removeReadlogs(ids));
                    String msg =
                            getString(R.string.msg_remove_selected_chapters_readlogs_done, size);
                    UiUtils.showToast(getContext(), msg);
                }

                finishActionMode();
            }
        }

        // run on background thread
        private void removeReadlogs(List<String> ids) {
            MyDatabase db = MyDatabase.getInstance(getContext());
            db.readLogDao().deleteLogs(novelFolder, ids);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both observers are bound to the view's lifecycle rather than the fragment's, so they
        // follow view creation and destruction.
        getViewLifecycleOwner().getLifecycle()
                .a(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
        getViewLifecycleOwner().getLifecycle()
                .a(new SharedPreferencesObserver(PreferenceManager.getDefaultSharedPreferences(requireContext()), key -> onPrefsKeyChanged(key)));
        Context context = getContext();
        binding.tocTitle.setText(getString(R.string.label_toc_w_args, ""));

        // The adapter reads its marker and bold preferences once here, so changes to them take
        // effect only when the view is created again.
        adapter = new MyAdapter(context);
        setListAdapter(adapter);
    }

    /**
     * Only an encoding change triggers a reload, and only while the fragment is visible.
     */
    private void onPrefsKeyChanged(String key) {
        if ("prefs_text_encoding".equals(key)) {
            if (getUserVisibleHint()) {
                reloadChapters();
            }
        }
    }

    /**
     * Caches the entry count separately from the list; getItem returns null for any position at or
     * beyond that count.
     */
    private static class MyAdapter extends BaseAdapter {

        List<PagedTxtChapter> chapters;

        Context context;

        int count;

        final int VIEW_TYPE_ITEM = 0;
        final int VIEW_TYPE_SEPARATOR = 1;

        private boolean selectionMode = false;
        private final boolean showLogMarker;
        private final boolean boldTitles;

        public MyAdapter(Context context) {
            super();
            this.context = context;
            count = 0;
            showLogMarker = PrefsUtils.showReadLogMarker(context);
            boldTitles = PrefsUtils.boldUnreadChapters(context);
        }

        public void clear() {
            count = 0;
            chapters = null;
            notifyDataSetChanged();
        }

        @Override
        public PagedTxtChapter getItem(int position) {
            if (position >= count) {
                return null;
            }
            return chapters.get(position);
        }

        public void setChapters(List<PagedTxtChapter> chapters) {
            count = 0;
            this.chapters = chapters;
            if (chapters != null) {
                count = chapters.size();
            }
            notifyDataSetChanged();
        }

        void setSelectionMode(boolean enabled) {
            selectionMode = enabled;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Separator rows cannot be selected or clicked.
            return getItemViewType(position) != VIEW_TYPE_SEPARATOR;
        }

        @Override

        public int getViewTypeCount() {
            return 2;
        }

        @Override

        public int getItemViewType(int position) {
            PagedTxtChapter ch = getItem(position);
            // Entries flagged as header use the separator layout; every other entry uses the
            // normal row.
            if (ch.header) {
                return VIEW_TYPE_SEPARATOR;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override

        public boolean hasStableIds() {
            // Ids are list positions, which stay fixed until setChapters or clear replaces the
            // list.
            return true;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView;
            PagedTxtChapter ch = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (type) {
                case VIEW_TYPE_ITEM:
                    ViewHolder vh = null;
                    if (view == null) {
                        ListItemChapterBinding b = ListItemChapterBinding.inflate(inflater, parent, false);
                        vh = new ViewHolder(b);
                        view = b.getRoot();
                        view.setTag(vh);
                    } else {
                        vh = (ViewHolder) view.getTag();
                    }
                    view.setClickable(false);

                    vh.titleView.setText(ch.name);
                    // Recycled rows keep their old state, so the marker is hidden first and shown
                    // again only for logged entries.
                    vh.logMarkerView.setVisibility(View.INVISIBLE);

                    if (boldTitles) {
                        vh.titleView.setTypeface(null, Typeface.BOLD);
                    } else {
                        vh.titleView.setTypeface(null, Typeface.NORMAL);
                    }

                    if (selectionMode) {
                        vh.selectionView.setVisibility(View.VISIBLE);
                    } else {
                        vh.selectionView.setVisibility(View.GONE);
                    }

                    // With bold titles enabled, unread entries appear bold and logged ones revert
                    // to normal weight.
                    if (ch.hasLog) {
                        if (showLogMarker) {
                            vh.logMarkerView.setVisibility(View.VISIBLE);
                        }
                        if (boldTitles) {
                            vh.titleView.setTypeface(null, Typeface.NORMAL);
                        }
                    }

                    break;
                case VIEW_TYPE_SEPARATOR:
                    SepViewHolder sep = null;
                    if (view == null) {
                        ListItemChapterSepBinding b = ListItemChapterSepBinding.inflate(inflater, parent, false);
                        sep = new SepViewHolder(b);
                        view = b.getRoot();
                        view.setTag(sep);
                    } else {
                        sep = (SepViewHolder) view.getTag();
                    }
                    view.setClickable(false);
                    sep.bind(ch);
                    break;
            }

            return view;

        }
    }

    static class ViewHolder {

        TextView titleView;

        View logMarkerView;

        View selectionView;

        ViewHolder(ListItemChapterBinding b) {
            titleView = b.title;
            // Text size comes from the TOC preference when a holder is created, so recycled rows
            // keep the size they were built with.
            titleView.setTextSize(UiUtils.getItemTextSize(PrefsUtils.getTocTextSize(b.getRoot().getContext())));
            logMarkerView = b.readlogMarker;
            selectionView = b.selection;
        }
    }

    static class SepViewHolder {

        ListItemChapterSepBinding b;

        SepViewHolder(ListItemChapterSepBinding b) {
            this.b = b;
            b.title.setTextSize(UiUtils.getSepTextSize(PrefsUtils.getTocTextSize(b.getRoot().getContext())));
        }

        void bind(PagedTxtChapter ch) {
            b.setName(ch.name);
        }
    }

    /**
     * Carries the loader outcome to the handler: the chapter list, a failure flag with an optional
     * message, and the last read position.
     */
    static class LoadDataResult {

        List<PagedTxtChapter> chapters;

        boolean failed = false;

        String errorMessage = null;

        String lastReadPosition = null;

    }

    @Override
    protected boolean isMultiSelectEnabled() {
        return true;
    }

    @Override
    protected boolean isLongPressSelectable() {
        return true;
    }

    @Override
    protected boolean isBottomBarVisible() {
        return true;
    }

    /**
     * The list position is passed as the page, which holds because each page_idx equals its list
     * position.
     */
    @Override
    protected void onChapterClicked(View v, int position) {
        if ( txtListener != null ) {
            txtListener.jumpToPage(position);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // On becoming visible, chapters the listener already holds are reused without running the
        // loader; otherwise a load starts with a progress view.
        if ( !isVisible ) return;

        List<PagedTxtChapter> chapters = txtListener.getChapters();
        if ( chapters == null ) {
            clearChoices();
            setListShown(false);
            showProgress();
            getLoaderManager().f(0, null, this);
        } else {
            dataLoaded = true;
            adapter.setChapters(chapters);
            scrollToCurrentChapter();
        }
    }

	@Override
    protected int getChoiceMode() {
        return ListView.CHOICE_MODE_MULTIPLE;
    }
}
