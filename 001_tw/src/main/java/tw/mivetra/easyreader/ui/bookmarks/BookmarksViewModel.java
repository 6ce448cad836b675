/*
 * Backs a bookmark list screen that runs in one of four modes set by the bundle: all novels (no
 * novel URL), one novel, one chapter, or search. onLoad gets the DAO, the change-count LiveData
 * and the first query, so it must run before getBookmarks. getBookmarks then builds a
 * MediatorLiveData that follows either the search query or the stored query, which it attaches
 * only after a load posts true to dataLoaded. Sort changes write preferences, rebuild the query
 * and reload. Deletions and edits run on the background executor, and any nonzero change count
 * schedules a debounced history sync, while taps and menus reach the view as single-shot events.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkDao;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.service.GetNovelNameService;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.EditResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

/**
 * Selection and action mode come from ActionModeViewModel, which tells items apart by the string
 * from getKey and reads the current list through getItems.
 */
public class BookmarksViewModel extends ActionModeViewModel<BookmarkData> {

    private String site;
    private String novelName;
    private String novelUrl;
    private String chapterName;
    private String chapterUrl;
    private boolean isSearch;
    private boolean fromActivity;

    public final ObservableBoolean loading = new ObservableBoolean(false);
    public final ObservableField<String> emptyMessage = new ObservableField<>();
    public final ObservableField<String> sortInfo = new ObservableField<>();
    /**
     * Set to false in onLoad and posted true after each load; getBookmarks maps it through
     * resolveBookmarks, so the stored query is only attached once a load has finished.
     */
    private final SingleLiveEvent<Boolean> dataLoaded = new SingleLiveEvent<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    /**
     * Created lazily by the first getBookmarks call; until then getItems has no list to read.
     */
    private MediatorLiveData<List<BookmarkData>> mergedBookmarks;
    private LiveData<Integer> changeCount;

    private SingleLiveEvent<BookmarkData> openNovelEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<BookmarkData> openBookmarkEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<BookmarkData> openReaderEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<BookmarkData> openWebEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<MoreEvent> moreMenuEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<String> removeConfirmMessage = new SingleLiveEvent<>();
    private LiveData<List<BookmarkData>> bookmarks;
    private ConfirmResultEvent confirmResult = new ConfirmResultEvent();
    private BookmarkDao bookmarkDao;
    private SingleLiveEvent<OptionDialogEvent> optionDialogEvent = new SingleLiveEvent<>();
    private OptionsResultEvent optionsResult = new OptionsResultEvent();
    /**
     * Pending sort choices from the dialogs, compared with the saved preferences in
     * applySortIfChanged and set to -1 once applied.
     */
    private int sortType;
    private int sortOrder;
    private EditResultEvent editResult = new EditResultEvent();
    private BookmarkData selectedBookmark;
    private SnackbarMessage snackbar = new SnackbarMessage();

    private final static int DELAY_SYNC_MESSAGE = 500;

    /**
     * Message 1 asks SyncAgent to sync history; scheduleSyncMessage is the only sender and always
     * replaces any pending message 1.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(msg->{
        switch (msg.what){
            case 1:
                SyncAgent.getInstance(getContext()).requestSyncHistory();
                return true;
        }

        return false;
    });


    /**
     * With a null bundle every string stays null and both flags stay false, which selects the
     * all-bookmarks mode.
     */
    public BookmarksViewModel(Context context, Bundle args) {
        super(context);
        if (args != null) {
            site = args.getString("tw.mivetra.easyreader.SITE");
            novelName = args.getString("tw.mivetra.easyreader.NAME");
            novelUrl = args.getString("tw.mivetra.easyreader.URL");
            chapterName = args.getString("tw.mivetra.easyreader.EXTRA_CHAPTER_NAME");
            chapterUrl = args.getString("tw.mivetra.easyreader.EXTRA_CHAPTER_URL");
            isSearch = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
            fromActivity = args.getBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY");
        }
    }

    private void deleteBookmarksByIds(List ids) {
        bookmarkDao.deleteByMarkIds(getContext(), ids);
    }

    public String getNovelUrl() {
        return novelUrl;
    }

    /**
     * With showLoading the list is blanked and the spinner shown on the calling thread before the
     * background work starts.
     */
    private void loadBookmarks(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        NovelApp.getBackgroundExecutor().execute(()->loadInBackground(showLoading));
    }

    /**
     * Saves sorting off with field 0 and order -1, then rebuilds the label and the query before
     * loading, so the new bookmarks LiveData is in place when dataLoaded turns true.
     */
    void clearFilters() {
        PrefsUtils.setBookmarkSortEnabled(getContext(),false);
        PrefsUtils.setBookmarkSorting(getContext(),0,-1);
        updateSortInfo();
        queryBookmarks();
        loadBookmarks(true);
    }

    /**
     * In search mode the list follows the query, so there is nothing to reload here.
     */
    public void refresh() {
        if (isSearch())
            return;

        loadBookmarks(false);
    }

    /**
     * The three branches match the three deletion paths in removeSelected, so the prompt names
     * what will actually be removed.
     */
    void confirmRemoveSelected() {
        int count = getSelectedCount();
        if (count == 0) {
            suspendActionMode();
            return;
        }

        String msg;
        if (!isNovelBookmarks()) {
            msg = getString(R.string.msg_remove_selected_novel_bookmarks,count);
        } else if (isChapterBookmarks() || PrefsUtils.isBookmarkSortEnabled(getContext())) {
            msg = getString(R.string.msg_remove_selected_bookmarks,count);
        } else {
            msg = getString(R.string.msg_remove_selected_chapter_bookmarks,count);
        }

        removeConfirmMessage.setValue(msg);
    }

    LiveData<String> getRemoveConfirmMessage() {
        return removeConfirmMessage;
    }

    /**
     * All-bookmarks rows delete every bookmark of their novel URL, rows listed one by one (chapter
     * view or sorting on) delete by markId, and grouped chapter rows delete by chapter URL. The
     * snackbar count is the selection size now, before the background delete runs.
     */
    void removeSelected() {
        HashMap<String,BookmarkData> selected = getSelectedItems();
        if (!isNovelBookmarks()) {
            // view with novel_url ... (All Bookmarks)
            ArrayList<String> novelUrls = new ArrayList<>();
            for(String key : selected.keySet()) {
                BookmarkData bm = selected.get(key);
                novelUrls.add(bm.url);
            }
            NovelApp.getBackgroundExecutor().execute(()->deleteNovelBookmarks(novelUrls));
            snackbar.setValue(getString(R.string.msg_remove_selected_novel_bookmarks_done,getSelectedCount()));
        } else if (isChapterBookmarks() || PrefsUtils.isBookmarkSortEnabled(getContext())){
            // view with novel_url, chapter_url, chapter_idx
            List<Long> markIds = new ArrayList<>();
            for(BookmarkData bm : selected.values()) {
                markIds.add(bm.markId);
            }
            NovelApp.getBackgroundExecutor().execute(()->deleteBookmarksByIds(markIds));
            snackbar.setValue(getString(R.string.msg_remove_selected_bookmarks_done,getSelectedCount()));
        } else {
            // view with novel_url
            ArrayList<String> chapterUrls = new ArrayList<>();
            for(BookmarkData bm : selected.values()) {
                chapterUrls.add(bm.chapterUrl);
            }
            NovelApp.getBackgroundExecutor().execute(()->deleteChapterBookmarks(chapterUrls));
            snackbar.setValue(getString(R.string.msg_remove_selected_chapter_bookmarks_done,getSelectedCount()));
        }
    }

    ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    void enableSortFilter() {
        PrefsUtils.setBookmarkSortEnabled(getContext(),true);
        updateSortInfo();
        queryBookmarks();
        loadBookmarks(true);
    }

    /**
     * Joins four fields so distinct rows of one novel stay apart; markId 5, url "a", chapterUrl
     * "b", chapterIdx 2 give "5_a_b_2".
     */
    @Override
    public String getKey(BookmarkData item) {
        return item.markId + "_" + item.url + "_" + item.chapterUrl + "_" + item.chapterIdx;
    }

    void fetchNovelName() {
        GetNovelNameService.start(getContext());
    }

    public LiveData<BookmarkData> getOpenReaderEvent() {
        return openReaderEvent;
    }

    public LiveData<BookmarkData> getOpenWebEvent() {
        return openWebEvent;
    }

    /**
     * A call with refresh true changes nothing; otherwise the new value drives the switchMap that
     * runs searchBookmarks.
     */
    public void setSearchQuery(String query, boolean refresh) {
        if (refresh) {
            return;
        }
        searchQuery.setValue(query);
    }

    public LiveData<MoreEvent> getMoreMenuEvent() {
        return moreMenuEvent;
    }

    public LiveData<BookmarkData> getOpenBookmarkEvent() {
        return openBookmarkEvent;
    }

    public LiveData<BookmarkData> getOpenNovelEvent() {
        return openNovelEvent;
    }

    /**
     * Only takes effect when the pair differs from the saved preferences.
     */
    void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        applySortIfChanged();
    }

    void setSelectedBookmark(BookmarkData selectedBookmark) {
        this.selectedBookmark = selectedBookmark;
    }

    /**
     * Keeps the chosen field and then asks for the order with code 1004, preselecting the current
     * pending order.
     */
    void showSortTypeDialog(int sortType) {
        this.sortType = sortType;
        optionDialogEvent.setValue(new OptionDialogEvent(getContext().getResources().getStringArray(R.array.sorting_order_options),sortOrder,1004));
    }

    public LiveData<OptionDialogEvent> getOptionDialogEvent() {
        return optionDialogEvent;
    }

    OptionsResultEvent getOptionsResult() {
        return optionsResult;
    }

    EditResultEvent getEditResult() {
        return editResult;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public boolean isFromActivity() {
        return fromActivity;
    }

    public boolean isNovelBookmarks() {
        return !TextUtils.isEmpty(novelUrl);
    }

    public String getSearchQuery() {
        return searchQuery.getValue();
    }

    public boolean isChapterBookmarks() {
        return !TextUtils.isEmpty(chapterUrl);
    }

    /**
     * setSelectedBookmark must have been called first; without a bookmark, or with an empty
     * page-number text, nothing is written.
     */
    void handleEditResult(EditResultEvent.Result result) {
        if (result == null || selectedBookmark == null) {
            return;
        }

        // 1006: edited note, 1007: edited page number
        switch (result.resultCode) {
            case 1006:
                NovelApp.getBackgroundExecutor().execute(()->applyMarkNote(result));
                break;
            case 1007:
                if (!TextUtils.isEmpty(result.text)) {
                    NovelApp.getBackgroundExecutor().execute(()->applyPageNumber(result));
                }
                break;
        }
    }

    /**
     * Builds the mediator once and returns the same instance afterwards. Uses bookmarks and
     * changeCount from onLoad.
     */
    public LiveData<List<BookmarkData>> getBookmarks() {

        if (mergedBookmarks == null) {
            mergedBookmarks = new MediatorLiveData<>();
            // A switchMap whose function returns null drops the previous source, so a blank query
            // or a false dataLoaded leaves the list untouched by the DAO.
            if (isSearch()) {
                mergedBookmarks.addSource(Transformations.switchMap(searchQuery, (q)-> searchBookmarks(q)), (lst)-> showBookmarks(lst));
            } else {
                mergedBookmarks.addSource(Transformations.switchMap(dataLoaded, (v) -> resolveBookmarks(v)), (lst) -> showBookmarks(lst));
            }

            // Every change reported by the DAO goes to onChangeCount, in every mode.
            mergedBookmarks.addSource(changeCount,(v)->onChangeCount(v));

            // Search mode waits for a query instead of loading at once.
            if (!isSearch) {
                loadBookmarks(true);
            }
        }

        return mergedBookmarks;
    }

    public LiveData<String> getMessageEvent() {
        return messageEvent;
    }

    SnackbarMessage getSnackbar() {
        return snackbar;
    }

    /**
     * Debounces sync: three changes 200 ms apart give one sync 500 ms after the last of them.
     */
    protected void scheduleSyncMessage() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,DELAY_SYNC_MESSAGE);
    }

    /**
     * A null novel URL means the all-bookmarks list, where a row without a novel name can't be
     * opened.
     */
    @Override
    protected void openItem(BookmarkData item) {
        if (novelUrl == null) {
            // view with novel_url ... (All Bookmarks)
            if (TextUtils.isEmpty(item.name)) {
                messageEvent.setValue(getString(R.string.msg_unknown_novel_name));
                return;
            }
            openNovelEvent.setValue(item);
        } else if (chapterUrl != null || PrefsUtils.isBookmarkSortEnabled(getContext()) || isSearch) {
            if (PluginsHelper.getInstance(getContext()).contentSupportFakePages(site)) {
                Pattern p = Pattern.compile("(\\d+)/");
                Matcher m = p.matcher(item.chapterName);
                if (m.find()) {
                    int page = ToolUtils.parseInt(m.group(1));
                    if (page > 1 && !item.chapterUrl.contains("weakpage=")) {
                        // append the page number to the url
                        if (item.chapterUrl.contains("?")) {
                            item.chapterUrl += "&weakpage=" + page;
                        } else {
                            item.chapterUrl += "?weakpage=" + page;
                        }
                    }
                }
            }

            // Screens opened from an activity get the web event; the others open the reader.
            if (fromActivity) {
                openWebEvent.setValue(item);
            } else {
                openReaderEvent.setValue(item);
            }
        } else {
            // Grouped chapter rows open that chapter's own bookmark list.
            openBookmarkEvent.setValue(item);
        }
    }

    /**
     * A null list means loading or a blank search, so no empty message; an empty list picks its
     * message by mode, search first.
     */
    private void showBookmarks(List<BookmarkData> lst) {
        hideLoading();
        mergedBookmarks.setValue(lst);
        if (lst != null && lst.isEmpty()) {
            if (isSearch) {
                emptyMessage.set(getString(R.string.msg_no_related_bookmarks));
            } else if (!isNovelBookmarks()) {
                emptyMessage.set(getString(R.string.msg_no_bookmarks));
            } else if (isChapterBookmarks()) {
                emptyMessage.set(getString(R.string.msg_no_chapter_bookmarks));
            } else {
                emptyMessage.set(getString(R.string.msg_no_bookmarks_in_novel));
            }
        } else {
            emptyMessage.set(null);
        }
    }

    /**
     * Only a true value attaches the query; false or null yields no source.
     */
    private LiveData<List<BookmarkData>> resolveBookmarks(Boolean value) {
        if (value != null && value) {
            return bookmarks;
        }
        return null;
    }

    /**
     * A blank or whitespace query blanks the list and returns no source; otherwise searches within
     * the novel URL using the saved sort field and order.
     */
    private LiveData<List<BookmarkData>> searchBookmarks(String q) {
        if (q == null || q.trim().length() == 0) {
            showBookmarks(null);
            return null;
        }

        int sortField = PrefsUtils.getBookmarkSortField(getContext());
        int sortOrder = PrefsUtils.getBookmarkSortOrder(getContext());
        return bookmarkDao.search(novelUrl,q,sortField,sortOrder);
    }

    /**
     * showBookmarks turns the spinner off, so the spinner is set afterwards.
     */
    private void showLoading() {
        showBookmarks(null);
        loading.set(true);
        emptyMessage.set(null);
    }

    private void hideLoading() {
        loading.set(false);
    }

    /**
     * The all-bookmarks query ignores sorting. A novel view with sorting on, or a chapter view,
     * sorts by field and order; otherwise chapters are grouped, ascending when order is 0.
     */
    private void queryBookmarks() {
        if (novelUrl == null) {
            bookmarks = bookmarkDao.getAllBookmarks();
        } else {
            int sortField = PrefsUtils.getBookmarkSortField(getContext());
            int sortOrder = PrefsUtils.getBookmarkSortOrder(getContext());
            if (PrefsUtils.isBookmarkSortEnabled(getContext()) || chapterUrl != null) {
                bookmarks = bookmarkDao.getBookmarks(novelUrl,chapterUrl,sortField,sortOrder);
            } else {
                bookmarks = bookmarkDao.getChapterBookmarks(novelUrl,sortOrder==0);
            }
        }
    }

    /**
     * A null or zero count does not start a sync.
     */
    private void onChangeCount(Integer count) {
        if (count != null && count != 0) {
            scheduleSyncMessage();
        }
    }

    /**
     * With a spinner it waits 350 ms before posting; without one it first pushes the current value
     * on the main thread, then posts true so the mediator source is attached again.
     */
    private void loadInBackground(boolean showLoading) {

        if (showLoading) {
            SystemClock.sleep(350);
        } else {
            NovelApp.mainExecutor().execute(()-> refreshList());
        }

        dataLoaded.postValue(true);
    }

    /**
     * Shows whatever bookmarks holds now, which may be null before its first result.
     */
    private void refreshList() {
        showBookmarks(bookmarks.getValue());
    }

    /**
     * Ignored during action mode. Editable when a novel is shown and either sorting is on or the
     * row's markId is 0; the last flag marks the all-bookmarks list.
     */
    public void showMoreMenu(View view , BookmarkData item) {
        if (isActionMode()) {
            return;
        }

        boolean editable = (novelUrl != null && (PrefsUtils.isBookmarkSortEnabled(getContext()) || item.markId==0));
        moreMenuEvent.setValue(new MoreEvent(view, item, editable,novelUrl==null));

    }

    /**
     * A chapter view always shows field 1, and with sorting off field 0. For a fake-page site
     * "3/Title" becomes "Title"; otherwise page 2 from the chapter URL gives "2/Title", and page 1
     * adds nothing.
     */
    private void updateSortInfo() {
        Context context = getContext();
        int sortField = PrefsUtils.getBookmarkSortField(context);
        int sortOrder = PrefsUtils.getBookmarkSortOrder(context);
        if (isChapterBookmarks()) {
            sortField = 1;
        } else if (!PrefsUtils.isBookmarkSortEnabled(context)) {
            sortField = 0;
        }

        String sortText;
        String[] fields = context.getResources().getStringArray(R.array.bookmark_sorting_options);
        String[] orders = context.getResources().getStringArray(R.array.sorting_order_options);
        String order = orders[sortOrder];
        sortText = context.getString(R.string.label_sort_order_info,fields[sortField],order);
        if (isSearch()) {
            sortText += ", " + novelName;
        } else if (isChapterBookmarks()) {
            String chapterName = this.chapterName;
            if (PluginsHelper.getInstance(context).contentSupportFakePages(site)) {
                Pattern p = Pattern.compile("\\d+/");
                Matcher m = p.matcher(chapterName);
                m.find();
                chapterName = m.replaceFirst("");
            } else {
                int page = PluginsHelper.getInstance(context).getContentURLPageIdx(site, chapterUrl);
                if (page != 1) {
                    chapterName = page + "/" + chapterName;
                }
            }
            sortText += ", " + chapterName;
        }
        sortInfo.set(sortText);
    }

    /**
     * Loads the saved pair into the pending fields. A novel view with sorting on and no chapter
     * asks for the field first (code 1003); the others ask only for the order (code 1004).
     */
    void showSortDialog() {
        sortType = PrefsUtils.getBookmarkSortField(getContext());
        sortOrder = PrefsUtils.getBookmarkSortOrder(getContext());
        Resources res = getContext().getResources();
        if (!isNovelBookmarks()) {
            // sort all novel bookmarks
            String[] orders = res.getStringArray(R.array.sorting_order_options);
            optionDialogEvent.setValue(new OptionDialogEvent(orders,sortOrder,1004));
        } else if (!isChapterBookmarks() && PrefsUtils.isBookmarkSortEnabled(getContext())) {
            String[] types = res.getStringArray(R.array.bookmark_sorting_options);
            optionDialogEvent.setValue(new OptionDialogEvent(types,sortType,1003));
        } else {
            // sort chapter bookmarks
            String[] orders = res.getStringArray(R.array.sorting_order_options);
            optionDialogEvent.setValue(new OptionDialogEvent(orders,sortOrder,1004));
        }

    }

    /**
     * Resetting both to -1 after applying means the next dialog must reload them from preferences.
     */
    private void applySortIfChanged(){
        int fields = PrefsUtils.getBookmarkSortField(getContext());
        int order = PrefsUtils.getBookmarkSortOrder(getContext());
        if (fields == sortType && order == sortOrder) {
            return;
        }

        PrefsUtils.setBookmarkSorting(getContext(),sortType,sortOrder);
        updateSortInfo();
        queryBookmarks();
        loadBookmarks(true);

        sortType = sortOrder = -1;
    }

    /**
     * Runs on the background executor and reads selectedBookmark when it runs, not when the edit
     * arrived.
     */
    private void applyMarkNote(EditResultEvent.Result result) {
        bookmarkDao.updateNote(getContext(),selectedBookmark.markId,result.text);
    }

    /**
     * Updates by chapter URL, so it affects that chapter and not one bookmark id.
     */
    private void applyPageNumber(EditResultEvent.Result result) {
        bookmarkDao.updatePage(getContext(),selectedBookmark.chapterUrl,Integer.parseInt(result.text));
    }

    private void deleteChapterBookmarks(ArrayList<String> chapterUrls) {
        bookmarkDao.deleteByChapterUrls(getContext(),chapterUrls);
    }

    private void deleteNovelBookmarks(ArrayList<String> novelUrls) {
        bookmarkDao.deleteByNovelUrls(getContext(),novelUrls);
    }

    /**
     * The DAO must exist before changeCount and queryBookmarks use it; dataLoaded starts false so
     * the list waits for the first load.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        updateSortInfo();
        dataLoaded.setValue(false);
        bookmarkDao = MyDatabase.getInstance(getContext()).bookmarkDao();
        changeCount = bookmarkDao.getChangeCount();
        queryBookmarks();

    }

    /**
     * Reads the mediator's current value, so it has no items before getBookmarks is called.
     */
    @Override
    protected List<BookmarkData> getItems() {
        return mergedBookmarks.getValue();
    }

    /**
     * Carries the tapped view so the popup menu can be anchored to it, with the flags showMoreMenu
     * worked out.
     */
    static class MoreEvent {
        MoreEvent(View view , BookmarkData bookmark,boolean editable,boolean allBookmarks) {
            this.view = view;
            this.bookmark = bookmark;
            this.editable = editable;
            this.allBookmarks = allBookmarks;
        }

        public View view;
        public BookmarkData bookmark;
        public boolean editable;
        public boolean allBookmarks;
    }
}
