/*
 * Backs a bookmarks screen with two modes: with no novel URL it lists novels that have bookmarks,
 * otherwise it lists the chapters of one novel with their bookmarks, and either mode can run as a
 * search. j() picks a database query keyed on searchQuery or refreshTrigger, and Q() merges that
 * query and two sync-count sources into mergedBookmarks, which the UI observes; Q() must follow
 * j(), since it adds sources j() creates. Chapter rows whose URL is in selectedUrls are expanded
 * on an executor thread by inserting their bookmarks after them before the list is published. User
 * actions post one-shot events for dialogs and intents, and database writes run on NovelApp's
 * executor.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelNameService;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class BookmarksFragmentViewModel extends ActionModeViewModel<BookmarkData> implements MyNovels {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> empty = new MutableLiveData<>(false);
    private final MutableLiveData<String> emptyMessage = new MutableLiveData<>(null);
    private final MutableLiveData<String> sortingLabel = new MutableLiveData<>(null);
    /**
     * Mirrors PrefsUtils.q1 in novel-list mode; prefFlagCache holds the last published value so
     * i1() posts only on a change.
     */
    private final MutableLiveData<Boolean> prefFlag = new MutableLiveData<>(false);
    private boolean prefFlagCache;

    /**
     * j() sets only one of allBookmarks and novelBookmarks, depending on l0(); the other stays
     * null.
     */
    private LiveData<List<BookmarkData>> allBookmarks = null;
    private LiveData<List<BookmarkData>> novelBookmarks = null;
    /**
     * Created once by Q(). D0, F0, H0 and J0 write null into it, which works because they run only
     * after Q() has added their source to this mediator and it is observed.
     */
    private MediatorLiveData<List<BookmarkData>> mergedBookmarks;

    /**
     * Integer counts from the database; a nonzero value makes x0 or z0 call SyncAgent.
     */
    private LiveData<Integer> bookmarkSyncTrigger = null;
    private LiveData<Integer> favoriteSyncTrigger = null;

    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();

    /**
     * Starts false so the first query yields nothing; posting true loads the list, and posting
     * false then true (as j1 does) reloads it.
     */
    private final MutableLiveData<Boolean> refreshTrigger = new MutableLiveData<>(false);
    private final int myNovelsIdx;
    private final boolean isSearch;

    private final SingleLiveEvent<Intent> openNovelIntent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Intent> searchIntent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Intent> searchFromActivityIntent = new SingleLiveEvent<>();
    private final SingleLiveEvent<BookmarkData> openBookmarkEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> editChapterDialog = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> editBookmarkDialog = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> confirmDialog = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> sortingDialog = new SingleLiveEvent<>();
    private final String novelUrl;
    private final String chapterUrl;
    /**
     * Chapter URLs of expanded chapter rows; writers lock on it, and t0 copies it under the lock
     * before its slow queries.
     */
    private final HashMap<String, Boolean> selectedUrls = new HashMap<>();

    /**
     * Set by the first v0 call so automatic expansion happens once per view model.
     */
    private boolean initialized = false;
    private final boolean fromActivity;

    /**
     * Missing arguments read as 0, false or null; a null ARGUMENT_NOVEL_URL selects novel-list
     * mode (see l0).
     */
    public BookmarksFragmentViewModel(Context context, Bundle args) {
        super(context);
        this.myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
        this.isSearch = args.getBoolean("ARGUMENT_IS_SEARCH");
        this.novelUrl = args.getString("ARGUMENT_NOVEL_URL");
        this.chapterUrl = args.getString("ARGUMENT_CHAPTER_URL");
        this.fromActivity = args.getBoolean("ARGUMENT_FROM_ACTIVITY");
    }

    @Override
    public boolean h(int index) {
        return myNovelsIdx == index;
    }

    @Override
    public void s() {
        E();
    }

    @Override
    protected List<BookmarkData> t() {
        return mergedBookmarks.f();
    }

    /**
     * Returns true for novel rows with no usable real name in novel-list mode, or for rows with
     * markId 0 in per-novel mode, which are the chapter rows t0 expands.
     */
    @Override
    protected boolean B(BookmarkData data) {
        if (l0()) {
            String realName = data.getRealName();
            return realName == null || realName.trim().length() == 0;
        }
        return data.markId == 0;
    }

    /**
     * Row key for the base class: the novel URL in novel-list mode, the bookmark id as text in
     * per-novel mode.
     */
    @Override
    public String v(BookmarkData item) {
        return l0() ? item.url : Long.toString(item.markId);
    }

    /**
     * Search modes key the query on searchQuery and other modes on refreshTrigger; each new value
     * goes through the matching D0, F0, H0 or J0, and the database LiveData it returns becomes the
     * list source.
     */
    @Override
    protected void j() {
        super.j();

        bookmarkSyncTrigger = MyDatabase.J(f()).D().t();
        favoriteSyncTrigger = MyDatabase.J(f()).I().P();

        if (isSearch) {
            if (l0()) {
                emptyMessage.o(g(R.string.bookmarks_label_no_related_novels));
                allBookmarks = Transformations.b(searchQuery, this::D0);
            } else {
                emptyMessage.o(g(R.string.bookmarks_label_no_related_bookmarks));
                novelBookmarks = Transformations.b(searchQuery, this::F0);
            }
        } else if (l0()) {
            emptyMessage.o(g(R.string.bookmarks_label_empty_bookmarks));
            allBookmarks = Transformations.b(refreshTrigger, this::H0);
        } else {
            emptyMessage.o(g(R.string.bookmarks_label_empty_bookmarks_in_novel));
            novelBookmarks = Transformations.b(refreshTrigger, this::J0);
        }

        // Only novel-list mode uses prefFlag.
        if (l0()) {
            prefFlagCache = PrefsUtils.q1(f());
            prefFlag.o(prefFlagCache);
        }

        g1();
    }

    public boolean l0() {
        return novelUrl == null;
    }

    boolean m0() {
        return isSearch;
    }

    public LiveData<String> S() {
        return emptyMessage;
    }

    public LiveData<Boolean> T() {
        return loading;
    }

    public LiveData<Boolean> U() {
        return empty;
    }

    public LiveData<Boolean> V() {
        return prefFlag;
    }

    public LiveData<Intent> X() {
        return openNovelIntent;
    }

    public LiveData<Intent> Y() {
        return searchFromActivityIntent;
    }

    public LiveData<Intent> Z() {
        return searchIntent;
    }

    public LiveData<String> b0() {
        return searchQuery;
    }

    public LiveData<Bundle> c0() {
        return editBookmarkDialog;
    }

    public LiveData<Bundle> e0() {
        return confirmDialog;
    }

    public LiveData<Bundle> f0() {
        return editChapterDialog;
    }

    public LiveData<String> a0() {
        return sortingLabel;
    }

    public LiveData<Bundle> d0() {
        return sortingDialog;
    }

    public LiveData<BookmarkData> P() {
        return openBookmarkEvent;
    }

    void F() {
        // y() is read on the calling thread before the task is queued.
        List<BookmarkData> bookmarks = y();
        NovelApp.getExecutor().execute(() -> n0(bookmarks));
    }

    /**
     * Requires a non-blank name; otherwise it only shows a toast.
     */
    void G(BookmarkData data) {
        String name = data.name;
        if (name == null || name.trim().length() == 0) {
            m(R.string.bookmarks_toast_msg_get_name_first_before_action);
        } else {
            NovelApp.getExecutor().execute(() -> p0(data));
        }
    }

    /**
     * Collapses every chapter row: with the set cleared, posting true re-runs J0 and t0 then
     * inserts nothing.
     */
    void K() {
        synchronized (selectedUrls) {
            selectedUrls.clear();
        }
        refreshTrigger.o(true);
    }

    void L() {
        // The message includes the count from x() and its wording depends on the mode.
        ConfirmDialog.Builder b = new ConfirmDialog.Builder(BookmarksFragment.u);
        if (l0()) {
            b.e(i(R.string.bookmarks_confirm_msg_remove_selected_novel_bookmarks, x()));
        } else {
            b.e(i(R.string.bookmarks_confirm_msg_remove_selected_bookmarks, x()));
        }
        confirmDialog.o(b.a());
    }

    void M(BookmarkData data) {
        // Prefills the chapter index as text and the chapter name; the bundle carries chapterUrl
        // so the dialog result can name the chapter.
        EditDialog.Builder b = new EditDialog.Builder(BookmarksFragment.s);
        b.f(Integer.toString(data.chapterIdx)).c(g(R.string.dialog_edit_hint_chapter_idx)).h(data.chapterName).g(true);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_CHAPTER_URL", data.chapterUrl);
        b.b(bundle);
        editChapterDialog.o(b.a());
    }

    /**
     * BUNDLE_ID carries markId so the edit result can be written back by id, as e1 takes it.
     */
    void N(BookmarkData data) {
        BookmarkEditDialog.Builder b = new BookmarkEditDialog.Builder(data.chapterName);
        b.d(data.percent).c(data.desc);
        Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_ID", data.markId);
        b.b(bundle);
        editBookmarkDialog.o(b.a());
    }

    /**
     * Expands every chapter row in the current list. Only rows with markId 0 are added, so
     * bookmark rows already shown are skipped; t() reads mergedBookmarks' current value.
     */
    void O() {
        synchronized (selectedUrls) {
            selectedUrls.clear();

            List<BookmarkData> bookmarks = t();
            for (BookmarkData bookmark : bookmarks) {
                if (bookmark.markId == 0) {
                    selectedUrls.put(bookmark.chapterUrl, true);
                }
            }
        }

        refreshTrigger.o(true);
    }

    void c1() {
        List<BookmarkData> bookmarks = y();
        NovelApp.getExecutor().execute(() -> P0(bookmarks));
    }

    /**
     * A new query drops all expansions, so t0 starts collapsed for the new results.
     */
    void h1(String query) {
        synchronized (selectedUrls) {
            selectedUrls.clear();
        }
        searchQuery.o(query);
    }

    void W() {
        GetNovelNameService.z(f());
    }

    /**
     * E() runs right away on this thread while L0 may still be deleting.
     */
    void a1() {
        List<BookmarkData> bookmarks = y();
        NovelApp.getExecutor().execute(() -> L0(bookmarks));

        E();
    }

    void Z0(BookmarkData data) {
        // Opens the novel itself from its host, name and url, unlike J, which opens its bookmark
        // list.
        Intent intent = WebNovelActivity.X2(f(), data.host, data.name, data.url, false);
        openNovelIntent.o(intent);
    }

    void b1(BookmarkData data) {
        NovelApp.getExecutor().execute(() -> N0(data));
    }

    /**
     * Hands the chapter URL and the integer to R0 on the executor, which writes them through
     * D().E.
     */
    void d1(int sorting, String chapterUrl) {
        NovelApp.getExecutor().execute(() -> R0(chapterUrl, sorting));
    }

    void e1(long id, String desc) {
        NovelApp.getExecutor().execute(() -> T0(id, desc));
    }

    /**
     * Preselects the stored index from PrefsUtils.x, the same index g1 uses into
     * sorting_order_options.
     */
    void f1() {
        int sorting = PrefsUtils.x(f());
        String[] options = f().getResources().getStringArray(R.array.sorting_order_options);
        ChoiceDialog.Builder b = new ChoiceDialog.Builder(BookmarksFragment.t, options);
        b.c(sorting);
        sortingDialog.o(b.a());
    }

    /**
     * Passes this screen's novel and chapter URLs on with ARGUMENT_IS_SEARCH set, so the search
     * screen builds the same mode in search form; fromActivity picks which event carries the
     * intent.
     */
    void g0() {
        Bundle options = new Bundle();
        options.putBoolean("ARGUMENT_FROM_ACTIVITY", fromActivity);
        options.putBoolean("ARGUMENT_IS_SEARCH", true);
        options.putString("ARGUMENT_NOVEL_URL", novelUrl);
        options.putString("ARGUMENT_CHAPTER_URL", chapterUrl);
        Intent intent = SearchActivity.X1(f(), 5, options);
        if (fromActivity) {
            searchFromActivityIntent.o(intent);
        } else {
            searchIntent.o(intent);
        }
    }

    /**
     * Row tap in the per-novel list. When A() is true the row goes to D; otherwise fromActivity
     * decides between handing the bookmark back through openBookmarkEvent and opening the reader.
     */
    public void H(BookmarkData data) {
        if (A()) {
            D(data);
        } else if (fromActivity) {
            openBookmarkEvent.o(data);
        } else {
            openNovelIntent.o(WebNovelActivity.Z2(f(), data));
        }
    }

    /**
     * Toggles one chapter's expansion, then re-emits the current key (the same query in search
     * mode, true otherwise) so the source reloads and t0 rebuilds the expansions.
     */
    public void I(BookmarkData data) {
        boolean selected = j0(data);
        synchronized (selectedUrls) {
            if (selected) {
                selectedUrls.remove(data.chapterUrl);
            } else {
                selectedUrls.put(data.chapterUrl, true);
            }
        }

        if (isSearch) {
            searchQuery.o(searchQuery.f());
        } else {
            refreshTrigger.o(true);
        }
    }

    /**
     * Novel-list tap: without a non-blank real name it only shows a toast; otherwise it opens the
     * bookmark list for that one novel.
     */
    public void J(BookmarkData data) {
        String realName = data.getRealName();
        if (realName == null || realName.trim().length() == 0) {
            m(R.string.bookmarks_toast_msg_get_name_first_before_action);
        } else {
            if (A()) {
                D(data);
            } else {
                openNovelIntent.o(BookmarksActivity.Z0(f(), data.host, data.name, data.url, null, false));
            }
        }
    }

    /**
     * Long press: hands the row to D and returns true regardless.
     */
    public boolean X0(BookmarkData data) {
        D(data);
        return true;
    }

    /**
     * Like X0, but rows without a real name get a toast instead of D; returns true in both cases.
     */
    public boolean Y0(BookmarkData data) {
        String realName = data.getRealName();
        if (realName == null || realName.trim().length() == 0) {
            m(R.string.bookmarks_toast_msg_get_name_first_before_action);
        } else {
            D(data);
        }
        return true;
    }

    /**
     * Later calls return the same instance. Outside search it shows loading and B0 posts
     * refreshTrigger true, since it starts false; in search the list waits until searchQuery gets
     * a value, for example from h1.
     */
    public LiveData<List<BookmarkData>> Q() {
        if (mergedBookmarks == null) {
            mergedBookmarks = new MediatorLiveData<>();
            if (l0()) {
                mergedBookmarks.p(allBookmarks, this::r0);
            } else {
                mergedBookmarks.p(novelBookmarks, this::v0);
            }

            mergedBookmarks.p(bookmarkSyncTrigger, this::x0);
            mergedBookmarks.p(favoriteSyncTrigger, this::z0);

            if (!m0()) {
                empty.o(false);
                loading.o(true);
                NovelApp.getExecutor().execute(this::B0);
            }
        }
        return mergedBookmarks;
    }

    /**
     * True as soon as one item from y() is not a favorite; false when all are or y() is empty.
     */
    boolean h0() {
        for (BookmarkData bookmark : y()) {
            if (!bookmark.isFav()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only in per-novel mode opened at a chapter; v0 then expands all chapter rows on the
     * first result.
     */
    public boolean i0() {
        return !l0() && chapterUrl != null;
    }

    /**
     * A missing key counts as not selected.
     */
    boolean j0(BookmarkData item) {
        Boolean selected = selectedUrls.get(item.chapterUrl);
        return selected != null && selected;
    }

    /**
     * Posting false first clears the list through H0 or J0; V0 posts true 350 ms later, so the
     * query runs again with the sort order g1 just read.
     */
    void j1() {
        g1();
        refreshTrigger.o(false);
        loading.o(true);
        NovelApp.getExecutor().execute(this::V0);
    }

    /**
     * Publishes only when the stored value differs from prefFlagCache, so observers don't fire on
     * every call.
     */
    void i1() {
        if (l0()) {
            boolean pref = PrefsUtils.q1(f());
            if (prefFlagCache != pref) {
                prefFlag.o(pref);
                prefFlagCache = pref;
            }
        }
    }

    /**
     * A null or blank query clears the list and returns null, so no database LiveData feeds it;
     * otherwise the flag passed is true only when sort index 0 is stored.
     */
    private LiveData<List<BookmarkData>> D0(String query) {
        if (query == null || query.trim().length() == 0) {
            empty.m(false);
            mergedBookmarks.m(null);
            return null;
        }

        return MyDatabase.J(f()).D().w(query,
                PrefsUtils.x(f()) == 0);
    }

    /**
     * Same blank-query rule as D0; the query is limited to this novel and chapter URL.
     */
    private LiveData<List<BookmarkData>> F0(String query) {
        if (query == null || query.trim().length() == 0) {
            empty.m(false);
            mergedBookmarks.m(null);
            return null;
        }

        return MyDatabase.J(f()).D().s(novelUrl, chapterUrl, query);
    }

    /**
     * False clears the list and returns null; true queries everything with no filter and the same
     * sort flag as D0.
     */
    private LiveData<List<BookmarkData>> H0(Boolean reload) {
        if (!reload) {
            empty.m(false);
            mergedBookmarks.m(null);
            return null;
        }

        return MyDatabase.J(f()).D().w(null, PrefsUtils.x(f()) == 0);
    }

    /**
     * False clears the list as in H0; true loads this novel and chapter without a text filter.
     */
    private LiveData<List<BookmarkData>> J0(Boolean reload) {
        if (!reload) {
            empty.m(false);
            mergedBookmarks.m(null);
            return null;
        }
        return MyDatabase.J(f()).D().s(novelUrl, chapterUrl, null);
    }

    /**
     * Novel-list mode deletes by novel URL, per-novel mode by bookmark id; the snackbar count is
     * the list size, so three rows give 3.
     */
    private void L0(List<BookmarkData> booksmarks) {
        if (l0()) {
            List<String> urls = new ArrayList<>(booksmarks.size());
            for (BookmarkData bookmark : booksmarks) {
                urls.add(bookmark.url);
            }
            MyDatabase.J(f()).D().m(f(), urls);
            o(i(R.string.bookmarks_snackbar_msg_remove_selected_novel_bookmarks_done, urls.size()));
        } else {
            List<Long> ids = new ArrayList<>(booksmarks.size());
            for (BookmarkData bookmark : booksmarks) {
                ids.add(bookmark.markId);
            }
            MyDatabase.J(f()).D().k(f(), ids);
            o(i(R.string.bookmarks_snackbar_msg_remove_selected_bookmarks_done, ids.size()));
        }
    }

    private void N0(BookmarkData data) {
        MyDatabase.J(f()).I().u(f(), data.url);
    }

    /**
     * Only items already marked favorite go to I().t; as in n0, E() follows only when
     * PrefsUtils.S1 is true.
     */
    private void P0(List<BookmarkData> booksmarks) {
        List<String> urls = new ArrayList<>();
        for (BookmarkData bookmark : booksmarks) {
            if (bookmark.isFav()) {
                urls.add(bookmark.url);
            }
        }
        MyDatabase.J(f()).I().t(f(), urls);

        if (PrefsUtils.S1(f())) {
            E();
        }
    }

    private void R0(String chapterUrl, int sorting) {
        MyDatabase.J(f()).D().E(f(), chapterUrl, sorting);
    }

    private void T0(long markId, String desc) {
        MyDatabase.J(f()).D().H(f(), markId, desc);
    }

    /**
     * The sleep blocks only the NovelApp.getExecutor() executor thread.
     */
    private void V0() {
        SystemClock.sleep(350);
        refreshTrigger.m(true);
    }

    /**
     * The stored sorting value must be a valid index into sorting_order_options; the label shows
     * that option's text.
     */
    private void g1() {
        int sorting = PrefsUtils.x(f());
        String[] options = f().getResources().getStringArray(R.array.sorting_order_options);
        sortingLabel.o(i(R.string.bookmarks_label_sorting_order, options[sorting]));
    }

    /**
     * Builds a Favorite from host, name and url for each item not yet a favorite, then inserts
     * them in one call; an empty list still reaches d.
     */
    private void n0(List<BookmarkData> booksmarks) {
        List<Favorite> favs = new ArrayList<>();
        for (BookmarkData bookmark : booksmarks) {
            if (bookmark.isFav()) {
                continue;
            }
            Favorite fav = new Favorite();
            fav.host = bookmark.host;
            fav.name = bookmark.name;
            fav.url = bookmark.url;
            favs.add(fav);
        }
        MyDatabase.J(f()).I().d(f(), favs);

        if (PrefsUtils.S1(f())) {
            E();
        }
    }

    private void p0(BookmarkData data) {
        MyDatabase.J(f()).I().b(f(), data.host, data.name, data.url, null);
    }

    /**
     * Novel-list results need no expansion, so they are published at once; a null or empty list
     * sets empty to true.
     */
    private void r0(List<BookmarkData> data) {
        loading.m(false);
        mergedBookmarks.m(data);
        empty.m(data == null || data.isEmpty());
    }

    /**
     * Runs on the NovelApp.getExecutor() executor because p() queries the database synchronously. It inserts
     * into the given list and then publishes it, so that list must be mutable. Only rows whose
     * chapterUrl is in selectedUrls get their bookmarks inserted right after them.
     */
    private void t0(List<BookmarkData> data, String query) {
        // Copying lets the database queries below run without holding the lock.
        HashMap<String, Boolean> selected;
        synchronized (selectedUrls) {
            selected = new HashMap<>(selectedUrls);
        }
        if (!selected.isEmpty()) {
            int count = data.size();
            if (m0()) {
                // In search mode rows are expanded only for a non-blank query, the same query that
                // produced data.
                if (query != null && query.trim().length() > 0) {
                    // 倒過來插入項目最方便
                    for (int i = count - 1; i >= 0; i--) {
                        // Walking down from the end means an insert after index i never moves rows
                        // still to visit: for A, B, C with A and C expanded, C's bookmarks go in
                        // at 3, then A's at 1.
                        BookmarkData item = data.get(i);
                        if (Boolean.TRUE.equals(selected.get(item.chapterUrl))) {
                            // p() runs synchronously on this executor thread; the non-search
                            // branch below makes the same call with a null query.
                            List<BookmarkData> temp = MyDatabase.J(f()).D().p(novelUrl, item.chapterUrl, query);
                            if (temp != null && !temp.isEmpty()) {
                                data.addAll(i + 1, temp);
                            }
                        }
                    }
                }
            } else {
                // 倒過來插入項目最方便
                for (int i = count - 1; i >= 0; i--) {
                    BookmarkData item = data.get(i);
                    if (Boolean.TRUE.equals(selected.get(item.chapterUrl))) {
                        List<BookmarkData> temp = MyDatabase.J(f()).D().p(novelUrl, item.chapterUrl, null);
                        if (temp != null && !temp.isEmpty()) {
                            data.addAll(i + 1, temp);
                        }
                    }
                }
            }
        }

        // Posted even when nothing was expanded; this is where loading ends for per-novel results.
        loading.m(false);
        mergedBookmarks.m(data);
        empty.m(data == null || data.isEmpty());
    }

    /**
     * The query is read here, before the list goes to the executor, so t0 uses the query that
     * belongs to this delivery.
     */
    private void v0(List<BookmarkData> data) {
        String query = searchQuery.f();

        if (!initialized) {
            // 進來時自動選取
            initialized = true;
            // Auto-expansion happens on the first result only, and only when opened at a chapter
            // or when PrefsUtils.x0 is set.
            if (i0() || PrefsUtils.x0(f())) {
                synchronized (selectedUrls) {
                    for (Bookmark bookmark : data) {
                        selectedUrls.put(bookmark.chapterUrl, true);
                    }
                }
            }
        }

        NovelApp.getExecutor().execute(() -> t0(data, query));
    }

    /**
     * A null or zero count does nothing.
     */
    private void x0(Integer cnt) {
        if (cnt != null && cnt != 0) {
            SyncAgent.a(f()).p();
        }
    }

    private void z0(Integer cnt) {
        if (cnt != null && cnt != 0) {
            SyncAgent.a(f()).q();
        }
    }

    /**
     * The 350 ms delay applies only in novel-list mode; per-novel mode posts at once.
     */
    private void B0() {
        if (l0()) {
            SystemClock.sleep(350);
        }
        refreshTrigger.m(true);
    }

}
