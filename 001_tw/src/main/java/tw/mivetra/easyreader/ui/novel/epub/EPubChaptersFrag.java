/*
 * Shows the chapter list of one EPUB book in a two-column list and reports the parsed chapters to
 * the host activity, which must implement OnEPubListener. A DataLoader runs off the main thread:
 * it parses the book, links each chapter to the next one, assigns the spine items between two
 * chapters to the earlier one, collects floors when the spine has a single item, and marks
 * chapters that have read logs. onDataLoaded only posts the result to the handler;
 * handleLoadResult then fills MyAdapter, re-selects the activity's current chapter and passes the
 * chapters, floors and current path to the listener. In action mode the user picks chapters,
 * confirms in a dialog, and BusEventListener receives the answer from the bus and deletes their
 * read logs on a background executor.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.loader.content.Loader;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentChaptersBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterBinding;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFrag;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class EPubChaptersFrag extends BaseChaptersFrag<EPubChaptersFrag.LoadDataResult> {

    private static final String TAG = EPubChaptersFrag.class.getSimpleName();

    /**
     * Event key shared by the dialog built in confirmClearReadlogs and the check in
     * BusEventListener.onEvent; the two must match for a confirmation to be acted on.
     */
    static final String CLEAR_READLOGS_EVENT = TAG + "EV_CLEAR_READLOGS";

    private String name;
    private String path;
    private String folder;
    private MyAdapter adapter;
    private OnEPubListener listener = null;

    /**
     * False until handleLoadResult runs once, even for a failed load; createLoader passes it as
     * the delay flag, so every load after the first sleeps 500 ms before parsing.
     */
    private boolean loaded = false;
    /**
     * onDataLoaded only queues the result; handleLoadResult runs later as a separate message on
     * the looper of the thread that built this handler.
     */
    private final Handler handler = new Handler(msg -> {
        return handleLoadResult(msg);
    });

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dialog results go to a separate BusEventListener object that is handed to
        // BusEventObserver with the view lifecycle and ON_RESUME, apart from the fragment's own
        // registration in onAttach.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver(Lifecycle.Event.ON_RESUME,
                new BusEventListener()));

        binding.title.setText(getString(R.string.label_toc_w_args, ""));

        adapter = new MyAdapter(getContext());
        setListAdapter(adapter);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // The clear item returns true while the dialog is still open; the action mode stays open
        // until onEvent calls finishActionMode, unless the selection is empty.
        if (item.getItemId() == R.id.menu_clear_readlog) {
            confirmClearReadlogs(mode);
        }
        else {
            return super.onActionItemClicked(mode, item);
        }

        return true;
    }

    private void confirmClearReadlogs(ActionMode mode) {
        // With nothing selected the mode closes at once and no dialog appears; otherwise the count
        // goes into the message, so 3 selected chapters give the argument 3.
        Integer[] selected = getSelectedPositions();
        if (selected.length == 0) {
            mode.finish();
            return;
        }

        String msg = getString(R.string.msg_remove_selected_chapters_readlogs, selected.length);
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(CLEAR_READLOGS_EVENT);
        builder.setMessage(msg);
        ConfirmDialog.newInstance(builder.build()).showDialog(getParentFragmentManager());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registration is paired with the unregister in onDetach, and the check below makes an
        // OnEPubListener host a requirement: attaching to any other activity throws.
        BusHelper.getInstance().register(this);

        if (!(context instanceof OnEPubListener)) {
            throw new RuntimeException("Activity is not instance of OnEPubChaptersListener");
        }

        listener = (OnEPubListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws when no bundle was set; each extra can still be null, and path
        // is later opened as the book file.
        Bundle args = requireArguments();
        name = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
        folder = args.getString("tw.mivetra.easyreader.extras.EXTRA_FOLDER");
        path = args.getString("tw.mivetra.easyreader.extras.EXTRA_PATH");
    }

    @Override
    public void onDetach() {
        listener = null;
        BusHelper.getInstance().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd cmd) {

        // The binding is copied to a local so the null check and the updates see the same value;
        // clock and battery text change only while the view exists.
        FragmentChaptersBinding b = binding;
        if (b != null) {
            if (cmd.id == R.id.novel_cmd_update_clock) {
                b.clock.setText(cmd.clock);
            } else if (cmd.id == R.id.novel_cmd_update_battery) {
                b.battery.setText(cmd.battery);
            }
        }

        // A refresh command reloads only when this fragment is visible to the user and the command
        // is enabled.
        if (getUserVisibleHint() && cmd.enabled && cmd.id == R.id.nav_menu_refresh) {
            reload();
        }
    }

    @Override
    protected boolean supportsActionMode() {
        return true;
    }

    @Override
    protected int getSpanCount() {
        return 2;
    }

    @Override
    protected boolean showsStatusBar() {
        return true;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    public void reload() {

        // The host navigation is hidden and the adapter, error view and list state are reset
        // before the loader call with id 0, so the old chapters disappear while progress shows.
        if (listener != null) {
            listener.hideNavigation();
        }
        adapter.clear();

        hideErrorView();
        resetListState();
        setListShown(false);
        showProgress();
        getLoaderManager().f(0, null, this);
    }

    @Override
    protected int getChapterCount() {
        // Zero before onViewCreated has built the adapter.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected boolean onActionModeCreated(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_txt_chapters, menu);
        adapter.setSelectMode(true);
        return true;
    }

    @Override
    protected Loader<LoadDataResult> createLoader(int id, Bundle args) {
        // The delay flag is taken from loaded at creation time, so the first loader of the
        // fragment never sleeps.
        return new DataLoader(getContext(), folder, path, loaded);
    }

    @Override
    protected void onActionModeDestroyed(ActionMode mode) {
        // Re-selects the activity's current chapter with false as the second argument, where
        // scrollToSavedChapter passes true; an index of -1 skips it. Checkboxes are hidden
        // afterwards.
        int chidx = listener.getChapterIndex();
        if (chidx != -1) {
            selectChapter(chidx, false, 0);
        }
        adapter.setSelectMode(false);
    }

    @Override
    protected void onUserVisibleChanged(boolean uservisible) {

        super.onUserVisibleChanged(uservisible);

        // Work is done only when the list becomes visible. The activity's chapter list is reused
        // when present, otherwise a fresh load starts.
        if (!uservisible) {
            return;
        }

        // The activity's cached chapter list is preferred; null means no list has been delivered
        // yet.
        List<EPubChapter> chapters = listener != null ? listener.getChapters() : null;

        if (chapters == null) {
            hideErrorView();
            setListShown(false);
            showProgress();
            getLoaderManager().f(0, null, this);
        } else {
            adapter.setChapters(chapters);
            scrollToSavedChapter();
        }
    }

    @Override
    protected void onItemClick(View v, int position) {
        if (listener != null) {
            listener.onChapterJumped(position);
        }
    }

    @Override
    protected void onDataLoaded(Loader<LoadDataResult> loader, LoadDataResult data) {
        Message msg = handler.obtainMessage(0, data);
        handler.sendMessage(msg);
    }

    private void scrollToSavedChapter() {
        if (listener == null) {
            return;
        }
        int chidx = listener.getChapterIndex();
        selectChapter(chidx, true, 0);
    }

    private boolean handleLoadResult(Message msg) {

        // A result that arrives after the view is gone is dropped and false is returned.
        if (isViewDestroyed()) {
            return false;
        }

        LoadDataResult result = (LoadDataResult) msg.obj;
        loaded = true;

        // errorMessage holds e.toString() from the loader; a null message falls back to the
        // generic load-failure string.
        if (result.error) {
            if (result.errorMessage == null) {
                setErrorMessage(R.string.msg_fail_to_load_chapter);
            }
            else {
                setErrorText(result.errorMessage);
            }
            showErrorView();
            return true;
        }

        adapter.setChapters(result.chapters);

        scrollToSavedChapter();

        if (listener != null) {
            // The listener gets the same list instance the adapter shows, plus floors and the
            // saved current path.
            listener.onChaptersLoaded(result.chapters, result.floors, result.currentPath);
        }

        return true;
    }

    /**
     * Caches the three row views of one list item; the holder is stored as the row's tag so
     * recycled rows skip the lookup.
     */
    static class ViewHolder {
        TextView title;
        View logMark;
        View checkBox;

        ViewHolder(ListItemChapterBinding b) {
            title = b.title;
            logMark = b.logMark;
            checkBox = b.checkBox;
        }
    }

    /**
     * Folder, path and delay are copied when the loader is created, so later changes to the
     * fragment do not reach a load already running.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<LoadDataResult> {

        private final String folder;
        private final String path;
        private final boolean delay;

        public DataLoader(Context context, String folder, String path, boolean delay) {
            super(context);
            this.folder = folder;
            this.path = path;
            this.delay = delay;
        }

        @Override
        public LoadDataResult loadInBackground() {

            if (delay) {
                SystemClock.sleep(500);
            }

            MyEpubReader reader = null;
            Book ebook;
            LoadDataResult result = new LoadDataResult();
            File epub = new File(path);

            try {
                // Any exception from here through floor parsing ends the try block; the result
                // then carries error=true and e.toString(), and no database lookups are done.
                EPubUtils.prepareBook(getContext(), epub);
                reader = new MyEpubReader();
                ebook = reader.openBook(getContext(), path);
                Resource ncxres = ebook.c();
                // The NCX path defaults to "toc.ncx"; when ebook.c() gives null a Resource with
                // that name is passed to ebook.j(), and a non-null ncxres.b() replaces the
                // default.
                String ncxpath = "toc.ncx";
                if (ncxres == null) {
                    ncxres = new Resource(ncxpath);
                    ebook.j(ncxres);
                }
                String p = ncxres.b();
                if (p != null) {
                    ncxpath = p;
                }
                // floors becomes an empty list here, so on success it is never null even with no
                // floors; a failure before this line leaves it null.
                result.floors = new ArrayList<>();
                final List<EPubChapter> chapters = EPubUtils.loadChapters(getContext(), ncxpath, epub);
                result.chapters = chapters;

                // set the path of the next chapter
                final int chcount = result.chapters.size();
                // With chapters A, B, C: A.rnpath gets B.rpath, B.rnpath gets C.rpath, and
                // C.rnpath is left as loadChapters set it.
                for (int chpos = 0; chpos < chcount; chpos ++) {
                    EPubChapter ch = result.chapters.get(chpos);
                    if (chpos + 1 < chcount) {
                        EPubChapter next = result.chapters.get(chpos + 1);
                        ch.rnpath = next.rpath;
                    }
                }

                final Spine spine = ebook.e();
                final List<SpineReference> spinrefs = spine.d();

                // parse for 1:M file-book chapter structure
                if (!spinrefs.isEmpty()) {
                    // Each chapter takes the spine items strictly between its own spine index and
                    // the next chapter's index, each prefixed with ch.relative.
                    for (EPubChapter ch : result.chapters) {
                        int star = spine.c(ch.rpath);

                        int en;
                        if (ch.rnpath != null) {
                            // find the referenced next path from the spine
                            en = spine.c(ch.rnpath);
                            // the next path may not in the toc, assume next spine
                            if (en == -1) {
                                // With star = 2 and an unmatched next path, en = 3, so the range
                                // below is empty and cpaths is not set.
                                en = star + 1;
                            }
                        }
                        else {
                            // The last chapter's range runs up to size. With 8 spine items and
                            // star = 5, items 6 and 7 are added.
                            en = spinrefs.size();
                        }

                        // Needs at least one item between the two indexes: star = 2, en = 5 gives
                        // cpaths of size 2 with items 3 and 4; otherwise cpaths keeps whatever
                        // loadChapters left.
                        if (star + 1 < en) {
                            ch.cpaths = new ArrayList<>(en - star - 1);
                            for (int i = star + 1; i < en; i ++) {
                                String cp = spine.b(i).b();
                                ch.cpaths.add(ch.relative + cp);
                            }
                        }
                    }
                }

                // parse embedded floors
                List<TOCReference> refs = ebook.f().a();
                // Floors are collected only when the spine has exactly one item; each top-level
                // reference is wrapped in a one-element list and passed at depth 1.
                if (refs != null && !refs.isEmpty() && spinrefs.size() == 1) {

                    for (TOCReference ref : refs) {
                        addFloors(Collections.singletonList(ref), 1, result);
                    }
                }
            } catch (Exception e) {
                result.error = true;
                result.errorMessage = e.toString();
            }

            if (!result.error) {
                int sort = PrefsUtils.getChapterSortBy(getContext());
                int order = PrefsUtils.getChapterSortOrder(getContext());
                // The saved current path depends on the chapter sort setting and order as well as
                // path and folder.
                result.currentPath = MyDatabase.getInstance(getContext()).dlNovelDao().getCurrentPath(path, folder, sort, order);

                // Read-log mode 0 skips marking; an empty folder makes the lookup use the book
                // path alone.
                if (PrefsUtils.getReadLogMode(getContext()) != 0) {
                    List<String> postfixes;
                    if (TextUtils.isEmpty(folder)) {
                        postfixes = MyDatabase.getInstance(getContext()).readLogDao().getLogsByPath(path);
                    } else {
                        postfixes = MyDatabase.getInstance(getContext()).readLogDao().getLogsByFolder(folder, path);
                    }

                    if (!postfixes.isEmpty()) {
                        Map<String, Boolean> m = new HashMap<>(result.chapters.size());
                        for (String p : postfixes) {
                            // An entry "x~weakapp~c1.html" gives the key "c1.html"; an entry
                            // without the separator splits into one part and is skipped, and only
                            // the second part is used when there are more.
                            String[] t = p.split("~weakapp~");
                            if (t.length == 1) {
                                continue;
                            }
                            m.put(t[1], true);
                        }
                        // set chapter's hasLog flag for chapter-log-mark
                        if (m.size() > 0) {
                            // An empty map leaves each chapter's hasLog as loadChapters set it;
                            // otherwise every chapter is set true or false by whether its path is
                            // a key.
                            for (EPubChapter ch : result.chapters) {
                                ch.hasLog = m.containsKey(ch.path);
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Walks the references depth first: a reference without children from ref.d() becomes a
         * floor with its converted name and anchor, while one with children adds only its
         * descendants. A with children B and C, then leaf D, gives floors B, C, D.
         */
        private void addFloors(List<TOCReference> references, int tries,
                               LoadDataResult result) {
            if (references == null) {
                return;
            }

            final LangUtils langUtils = LangUtils.getInstance(getContext());
            // Names are converted by LangUtils per the Traditional Chinese preference, read once
            // per call.
            final boolean wordsCht = PrefsUtils.isTraditionalChinese(getContext());

            for (TOCReference ref : references) {
                if (ref.d().isEmpty()) {
                    ContentFloor floor = new ContentFloor();
                    floor.name = langUtils.convert(ref.c(), wordsCht);
                    floor.anchor = EPubUtils.getAnchor(ref.b());
                    result.floors.add(floor);
                    continue;
                }

                // descend into the child references
                addFloors(ref.d(), tries+1, result);
            }
        }

    }

    /**
     * Defaults mean a result with error unset but nothing parsed still has an empty chapter list
     * and null floors and current path.
     */
    static class LoadDataResult {
        boolean error = false;
        String errorMessage = null;
        List<EPubChapter> chapters = new ArrayList<>();
        List<ContentFloor> floors = null;
        String currentPath = null;
    }

    /**
     * count mirrors the chapter list size and is 0 when the list is null, so getCount works with
     * no list; both preferences are read once, so a changed setting needs a new adapter.
     */
    private static class MyAdapter extends BaseAdapter {

        List<EPubChapter> chapters;
        Context context;
        int count;
        private final boolean showLogMark;
        private final boolean boldTitle;
        private boolean selectMode = false;

        public MyAdapter(Context context) {
            this.context = context;
            this.count = 0;
            showLogMark = PrefsUtils.showReadLogMark(context);
            boldTitle = PrefsUtils.boldUnreadChapters(context);
        }

        void setSelectMode(boolean b) {
            selectMode = b;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public EPubChapter getItem(int position) {
            // Positions at or past count give null, which onEvent checks before using a chapter.
            if (position >= count) {
                return null;
            }
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, matching hasStableIds while the list is unchanged.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public void setChapters(List<EPubChapter> chapters) {
            count = 0;
            this.chapters = chapters;
            if (chapters != null) {
                count = chapters.size();
            }

            notifyDataSetChanged();
        }

        public void clear() {
            count = 0;
            chapters = null;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            EPubChapter chapter = getItem(position);
            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null) {
                ListItemChapterBinding b = ListItemChapterBinding.inflate(inflater, parent, false);
                vh = new ViewHolder(b);
                convertView = b.getRoot();
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the mark, typeface and checkbox are reset on every bind
            // instead of keeping the previous chapter's state.
            convertView.setClickable(false);
            vh.title.setText(chapter.name);
            vh.logMark.setVisibility(View.INVISIBLE);

            if (boldTitle) {
                vh.title.setTypeface(null, Typeface.BOLD);
            }
            else {
                vh.title.setTypeface(null, Typeface.NORMAL);
            }

            if (selectMode) {
                vh.checkBox.setVisibility(View.VISIBLE);
            }
            else {
                vh.checkBox.setVisibility(View.GONE);
            }

            // With boldTitle on, chapters with a log are drawn normal and the rest bold; the mark
            // shows only when showLogMark is also on.
            if (chapter.hasLog) {
                if (showLogMark) {
                    vh.logMark.setVisibility(View.VISIBLE);
                }
                if (boldTitle) {
                    vh.title.setTypeface(null, Typeface.NORMAL);
                }
            }

            return convertView;
        }
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Only a positive answer with this fragment's event key is handled; other results are
            // ignored.
            if (CLEAR_READLOGS_EVENT.equals(result.getEvent())
                    && result.isPositive()) {
                Integer[] selected = getSelectedPositions();
                int len = selected.length;
                // Two entries per chapter: the bare chapter path and the book path joined by the
                // separator, e.g. "/b.epub" and "c1.html" give "c1.html" and
                // "/b.epub~weakapp~c1.html".
                List<String> postfixes = new ArrayList<>(len * 2);
                for (Integer pos: selected) {
                    EPubChapter chapter = adapter.getItem(pos);
                    if (chapter == null) {
                        continue;
                    }

                    // hasLog is cleared in memory at once, so the row loses its mark the next time
                    // it is bound, while the database delete runs later on the executor.
                    chapter.hasLog = false;
                    postfixes.add(chapter.path);
                    postfixes.add(path + "~weakapp~" + chapter.path);
                }

                if (!postfixes.isEmpty()) {
                    NovelApp.getExecutor().execute(() -> removeReadlogs(postfixes));
                    // The toast count is len, the number of selected positions, counted before
                    // null chapters are skipped.
                    UiUtils.showToast(getContext(), getString(R.string.msg_remove_selected_chapters_readlogs_done, len));
                }

                finishActionMode();
            }
        }

        private void removeReadlogs(List<String> postfixes) {
            // Runs on the executor thread, deleting the listed entries for this book path through
            // the read-log DAO.
            MyDatabase.getInstance(getContext()).readLogDao().deleteLogs(path, postfixes);
        }

    }

}
