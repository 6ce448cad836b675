/*
 * Merges favorite categories and favorite novels from the main database into one flat list of
 * category headers and novel rows for a favorites screen. In search mode the novel query is keyed
 * off the search query; otherwise it is keyed off a refreshing flag, and the category query is
 * keyed off the same flag. Both feed a MediatorLiveData, and each callback marks its side loaded
 * and calls publishItems, which emits only once both sides have arrived. Expanded categories live
 * in a map mirrored into saved state, and update flags and rows are carried across category
 * reloads. Selection actions take the checked items on the main thread and run database writes on
 * the io executor, reporting through snackbars and single-shot events; onInit must run before
 * getMergedItems, which attaches the sources onInit builds.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.res.Resources;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.work.ArchiveWork;

/**
 * Selection state comes from ActionModeViewModel. This class adds counters of subscribed,
 * completed and last-chapter novels among the selected items, and the hasX getters read those
 * counters.
 */
public class FavsFragVM extends ActionModeViewModel<FavObj> implements MyNovels {

    /**
     * True while a reload started with showLoading is in flight. publishItems sets it back to
     * false once both sources have delivered.
     */
    private final MutableLiveData loading = new MutableLiveData(false);

    /**
     * True when the published list has no items. noFavs below is also set, but only when the view
     * is neither category-filtered nor a search.
     */
    private final MutableLiveData empty = new MutableLiveData<>(false);

    private final MutableLiveData noFavs = new MutableLiveData<>(false);

    private final MutableLiveData sortLabel = new MutableLiveData<>(null);

    private final MutableLiveData emptyMessage = new MutableLiveData<>(null);

    // true: card
    private final MutableLiveData multiColumn = new MutableLiveData<>(false);

    // true: simple
    private final MutableLiveData flatList = new MutableLiveData<>(false);

    /**
     * Toggling this false then true makes both switchMap sources re-query. On false, queryFavs and
     * queryCats return null, which detaches the old source; on true they build a fresh query with
     * the current sort clause.
     */
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>(false);

    /**
     * Only drives the novel source in search mode, where each new value runs searchFavs.
     */
    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();

    /**
     * One-shot events for the fragment. Each click and long click emits the FavNote or FavCat
     * involved, while the payload-less events only signal that something happened.
     */
    private final SingleLiveEvent noteClicks = new SingleLiveEvent<>();

    private final SingleLiveEvent catClicks = new SingleLiveEvent<>();

    private final SingleLiveEvent noteLongClicks = new SingleLiveEvent<>();

    private final SingleLiveEvent catLongClicks = new SingleLiveEvent<>();

    private final SingleLiveEvent invalidateEvents = new SingleLiveEvent<>();

    private final SingleLiveEvent dataChanged = new SingleLiveEvent<>();

    // update check status changed
    private final SingleLiveEvent updateChecked = new SingleLiveEvent<>();

    private final SingleLiveEvent selectedPosition = new SingleLiveEvent<>();

    private final MyDatabase mainDb;

    private final MyDatabase novelDb;

    private final SyncHelper syncHelper;

    /**
     * Gate flags for publishItems. finishLoad resets them on the io thread and the source
     * callbacks set them on the main thread, which is why they are atomic.
     */
    private final AtomicBoolean favsLoaded = new AtomicBoolean(false);

    /**
     * Preset to true in onInit when category-filtered, because categories are never queried then
     * and the gate would otherwise stay shut.
     */
    private final AtomicBoolean catsLoaded = new AtomicBoolean(false);

    /**
     * Current category objects, each holding its grouped novels in favs. groupFavsIntoCats
     * replaces entries in place with fresh copies.
     */
    private final List cats = new ArrayList<>(); // the categories we have

    /**
     * Latest raw novel list from the novel source, kept so that a later category load can regroup
     * it.
     */
    private final List favs = new ArrayList<>(); // the novels we have

    /**
     * Keys are category ids and values are always true; a key's presence means that category is
     * expanded. The same map is stored in saved state under "_expand".
     */
    private final HashMap expandedCats = new HashMap<>();

    private final PrefsHelper prefs;

    /**
     * Keys come from getItemKey (the url for novels). It is kept only in memory, so it resets with
     * the view model.
     */
    private final HashMap seenNotes = new HashMap<>();

    /**
     * Created lazily in getMergedItems. publishItems and reloadFavs(true) call setValue on it, so
     * they rely on getMergedItems having run.
     */
    private MediatorLiveData mergedItems;

    private LiveData favsSource; // fav source

    private LiveData catsSource; // cat source

    /**
     * Synthetic header built in onInit with the "19790320" id. It collects novels whose category
     * id is null or not among the loaded categories.
     */
    private FavCat uncategorizedCat;

    private FavObj selectedItem;

    /**
     * Snapshot of isFavCatOpenDefault. checkSettingsChanged compares it with the current
     * preference to detect a change.
     */
    private boolean expandMode = false;

    /**
     * Snapshot of isFavBeTop, compared the same way in checkSettingsChanged.
     */
    private boolean sortByUpdated = false;

    /**
     * True while selection targets novels, false while it targets categories. selectNote and
     * selectCat set it, and filterItem reads it.
     */
    private boolean notesMode = true;

    private int lastChapterCount = 0;

    private int subscribedCount = 0;

    private int completedCount = 0;

    /**
     * Page index read from saved state; -1 means it was never given. isCurrentPage compares
     * against it.
     */
    private int myNovelsIdx = -1;

    // current category id
    private String catId = null;

    /**
     * Read from saved state in onInit, together with keyword below, which seeds the first search
     * in getMergedItems.
     */
    private boolean searchMode = false;

    private String keyword = null;

    /**
     * Only stores dependencies. Sources, flags and saved-state arguments are set up in onInit.
     */
    public FavsFragVM(Application application,
                      MyDatabase mainDb, MyDatabase novelDb,
                      SyncHelper syncHelper,
                      PrefsHelper prefs) {
        super(application);

        this.mainDb = mainDb;
        this.novelDb = novelDb;
        this.syncHelper = syncHelper;
        this.prefs = prefs;

    }

    /**
     * Rebuilds the displayed list from whichever side changed (null means unchanged). With catMode
     * on, expanded A (a1, a2), collapsed B (b1) and an unexpanded uncategorized group (u1) give A,
     * a1, a2, B, Uncategorized. With catMode off they give A, B, u1, because headers always
     * appear, category rows never appear, and uncategorized rows always do.
     */
    private void publishItems(List newCats, List newFavs) {
        boolean catMode = prefs.isFavCatOpenDefault();

        if (newCats != null) {
            // new categories comes in, we now know they exist in the db

            HashMap combined = new HashMap();
            // Index the previous category objects by id so each new category can inherit its
            // update flag and rows.
            if (!cats.isEmpty()) {
                for (FavCat cat : (List<FavCat>)cats) {
                    combined.put(cat.catId, cat);
                }
            }

            for (FavCat cat : (List<FavCat>)newCats) {
                // fill original hasUpdate status and favs
                FavCat origin = (FavCat)combined.get(cat.catId);
                if (origin != null) {
                    cat.hasupdate = origin.hasupdate;
                    cat.favs = new ArrayList(origin.favs);
                }

                // fill expanded status
                if (catMode) {
                    // Expansion is only restored in category-open mode; otherwise isExpanded keeps
                    // whatever the loaded object carries.
                    cat.isExpanded = expandedCats.containsKey(cat.catId);
                }
            }

            cats.clear();
            cats.addAll(newCats);
            // put novels into each category again
            groupFavsIntoCats(favs, cats);

            // if the expand category got removed, clear it from default category
            if (!"19790320".equals(prefs.getDefaultExpandFavCat())) {
                FavCat fc = new FavCat();
                fc.catId = prefs.getDefaultExpandFavCat();
                if (!cats.contains(fc)) {
                    prefs.setDefaultExpandFavCat("19790320");
                }
            }

        }

        if (newFavs != null) {
            // new novels come in, put into categories if needed
            favs.clear();
            favs.addAll(newFavs);
            groupFavsIntoCats(favs, cats);
        }

        List items = new ArrayList();

        // A category-filtered view has no headers; its novels are shown in query order.
        if (isCatFiltered()) {
            items.addAll(favs);
        } else {
            // categorized
            for (FavCat cat : (List<FavCat>)cats) {
                // During search, categories with no matching novel are hidden entirely.
                if (searchMode && cat.favs.size() <= 0) {
                    continue;
                }

                items.add(cat);
                if (catMode && cat.isExpanded && !cat.favs.isEmpty()) {
                    items.addAll(cat.favs);
                }
            }
            // uncategorized
            if (catMode) {
                uncategorizedCat.isExpanded = expandedCats.containsKey("19790320");
            } else {
                uncategorizedCat.isExpanded = false;
            }

            // The uncategorized header is shown only in category-open mode, and only when it has
            // rows.
            if (catMode && !uncategorizedCat.favs.isEmpty()) {
                items.add(uncategorizedCat);
            }

            if ((!catMode || uncategorizedCat.isExpanded) && !uncategorizedCat.favs.isEmpty())
            {
                items.addAll(uncategorizedCat.favs);
            }
        }

        // Nothing is emitted until both queries have answered. After a reload, if categories
        // arrive first, the list waits instead of flashing headers with no rows.
        if (catsLoaded.get() && favsLoaded.get()) {
            mergedItems.setValue(items);

            loading.setValue(false);
            // An empty result always sets empty. noFavs marks the case of no favorites at all
            // rather than an empty filter or search.
            if (items.isEmpty()) {
                // deals when removing last item or the db is empty
                empty.setValue(true);
                if (!isCatFiltered() && !searchMode) {
                    noFavs.setValue(true);
                }
            } else {
                empty.setValue(false);
                noFavs.setValue(false);
            }

        }

    }

    /**
     * The sort field and order preferences are used directly as indices into the two string
     * arrays. For example, field 0 with order 1 formats fields[0] and ordering[1] into the label.
     */
    private void updateSortLabel() {
        Resources res = getApplication().getResources();
        int field = prefs.getFavSort();
        int order = prefs.getFavSortOrder();

        String[] fields = res.getStringArray(R.array.frag_favs_options_sorting);
        String[] ordering = res.getStringArray(R.array.label_options_sorting_order);
        sortLabel.setValue(formatString(R.string.frag_favs_label_sorting_order, fields[field], ordering[order]));
    }

    /**
     * Adds or removes the id, then writes the map back into saved state so expansion survives
     * recreation.
     */
    private void setCatExpanded(String catId, boolean expand) {
        if (expand) {
            expandedCats.put(catId, true);
        } else {
            expandedCats.remove(catId);
        }

        getSavedState().set("_expand", expandedCats);
    }

    // group novels into categories, both original and search mode
    private void groupFavsIntoCats(List favs, List cats) {
        // Filtered views are flat, so no grouping is needed. Before categories load, grouping
        // would push every novel into the uncategorized bucket.
        if (isCatFiltered()) {
            return;
        }

        // clone the categories so we can remember the hasupdates via this view model's categories
        if (!catsLoaded.get()) {
            return;
        }

        // Fresh copies are built per id, so update flags are recomputed from the current novels on
        // each grouping.
        HashMap temp = new HashMap();
        for (FavCat cat : (List<FavCat>)cats) {
            temp.put(cat.catId, new FavCat(cat));
        }

        FavCat fcUnclassified = new FavCat();
        for (Favorite fav : (List<Favorite>)favs) {
            // put favs in proper position under this new category
            String key = fav.catId != null ? fav.catId : "19790320";
            FavCat cat = (FavCat)temp.get(key);
            if (cat == null) {
                fav.catId = null; // avoid orphan category id
                fcUnclassified.favs.add(fav);
                if (fav.isUpdated()) {
                    fcUnclassified.hasupdate = true;
                }
            } else {
                cat.favs.add(fav);
                if (fav.isUpdated()) {
                    cat.hasupdate = true;
                }
            }
        }

        // The uncategorized group is refilled on each grouping, and its update flag is true only
        // if one of its novels isUpdated.
        uncategorizedCat.hasupdate = fcUnclassified.hasupdate;
        uncategorizedCat.favs = new ArrayList(fcUnclassified.favs);

        // set the favs into original categories
        int len = this.cats.size();
        // Swap each stored category for its refilled copy while keeping the expansion state held
        // on the old object.
        for (int i = 0; i < len; i++) {
            FavCat orig = (FavCat)this.cats.get(i);
            FavCat newOne = (FavCat)temp.get(orig.catId);
            if (newOne != null) {
                newOne.isExpanded = orig.isExpanded;
                this.cats.set(i, newOne);
            }
        }

    }

    // builds the ORDER BY clause for favorites
    private String buildSortClause() {
        int field = prefs.getFavSort();
        int order = prefs.getFavSortOrder();
        String sort;

        if (prefs.isFavBeTop()) {
            sort =  "updated DESC, completed ASC, ";
        } else {
            sort =  "completed ASC, ";
        }

        // Order 0 means ascending; any other value means descending.
        String direction = order == 0 ? " ASC" : " DESC";

        switch (field) {
            case 0: // title
                sort += "CASE WHEN fav_alias IS NOT NULL THEN fav_alias ELSE name END" + direction;
                break;
            case 1: // tag
                sort += "tag" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
            case 2: // source
                sort += "host" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
            case 3: // added date
                sort += "added_time" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
            case 4: // view count
                sort += "clickcount" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
            case 5: // author
                sort += "fav_author" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
            case 6: // last update
                sort += "fav_recent" + direction + ", " +
                        "CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC";
                break;
        }

        return sort;
    }

    /**
     * add a category of this name
     */
    private void addCategory(String catName) {
        // The category id is "fav_cat_" plus the creation time in milliseconds. dirty is 1 only
        // when the sync item checked by hasSyncedId11 is enabled.
        FavCat cat = new FavCat();
        cat.timestamp = tw.mivetra.easyreader.util.TimeUtils.getCurrentTimeMillis();
        cat.catId = "fav_cat_" + cat.timestamp;
        cat.name = catName;
        cat.dirty = syncHelper.hasSyncedId11(prefs.getSyncItems()) ? 1 : 0;
        mainDb.favCatDao().insertCat(cat);
    }

    /**
     * Moves the selected novels into catId through moveToCat, skipping those already there. A null
     * catId on both sides also counts as already there.
     */
    private void removeFavsFromCategory(List selected, String catId) {
        List rmvs = new ArrayList(selected.size());
        for (FavObj fav : (List<FavObj>)selected) {
            if (ToolUtils.isEqualOrBothNull(((Favorite) fav).catId, catId)) {
                continue;
            }

            rmvs.add(((Favorite) fav).id);
        }

        mainDb.favoriteDao().moveToCat(syncHelper.hasSyncedId11(prefs.getSyncItems()),
                catId, rmvs);
    }


    /**
     * Writes to the novel database rather than the main one. updateChecked is posted because this
     * runs on the io thread.
     */
    private void markForUpdateCheck(List selected) {
        List items = new ArrayList(selected.size());

        for (FavObj fav : (List<FavObj>)selected) {
            items.add(((Favorite)fav).getFavToCheckUpdate());
        }

        novelDb.favoriteDao().markCheckUpdate(items);

        updateChecked.postValue(null);
    }

    private void removeReadLogs(List selected) {
        List urls = new ArrayList();

        for (FavObj fav : (List<FavObj>)selected) {
            urls.add(((Favorite)fav).url);
        }

        // Read logs are matched by url and use the hasSyncedId13 sync flag, unlike the category
        // and favorite writes, which use hasSyncedId11. The snackbar count is the number of
        // selected novels.
        mainDb.readLogDao().deleteByUrls(syncHelper.hasSyncedId13(prefs.getSyncItems()), urls);
        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_remove_selected_items_read_logs_done, urls.size()));
    }


    private void removeLastChapters(List selected) {
        List ids = new ArrayList(selected.size());

        for (FavObj fav : (List<FavObj>)selected) {
            ids.add(((Favorite)fav).id);
        }

        // Clears the last-chapter fields of the selected novels by id. The snackbar reports how
        // many were selected.
        mainDb.favoriteDao().clearLastChapters(syncHelper.hasSyncedId11(prefs.getSyncItems()), ids);
        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_remove_selected_items_last_chapter_done, ids.size()));
    }

    /**
     * Deletes one category along with the favorites that removeByCats removes for it. The
     * refreshing flag is posted false then true around the deletes so that both sources re-query.
     */
    private void removeCategoryAndFavs(String catId) {
        String deFav = prefs.getDefaultFavCat();
        boolean hasSID11 = syncHelper.hasSyncedId11(prefs.getSyncItems());

        refreshing.postValue(false);

        mainDb.favCatDao().deleteCat(hasSID11, catId);
        mainDb.favoriteDao().removeByCats(hasSID11, catId);

        refreshing.postValue(true);

        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_remove_selected_fav_cats_done, 1));

        // uncheck both default fav cat if they are deleted just now
        if (catId.equals(deFav)) {
            prefs.setDefaultFavCat(null);
        }

        if (catId.equals(prefs.getDefaultExpandFavCat())) {
            prefs.setDefaultExpandFavCat("19790320");
        }

    }

    private void deleteDownloads(List selected) {
        deleteDownloadedNovels(selected);
    }

    private void expandAllCatsInit() {
        // Runs on the io executor because it queries the database. The map update and reload are
        // handed back to the main executor, where expandedCats is read and reloadFavs uses setValue.
        List<FavCat> cats = mainDb.favCatDao().getAllCats(); // categories, no uncategorized one
        // Every loaded category plus the uncategorized id is marked expanded, then the list is
        // rebuilt without a spinner.
        NovelApp.mainExecutor().execute(() -> {
            for (FavCat cat : cats) {
                expandedCats.put(cat.catId, true);
            }
            expandedCats.put("19790320", true);

            reloadFavsAsync();
        });
    }

    /**
     * Runs reloadFavs(false) directly on the calling thread, so it must be called on the main
     * thread because reloadFavs uses setValue.
     */
    private void reloadFavsAsync() {
        reloadFavs(false);
    }

    private void onCatsLoaded(List cats) {
        // The flag is set before publishing so that the gate in publishItems can open on this
        // call.
        catsLoaded.set(true);
        publishItems(cats, null);
    }

    private void onFavsLoaded(List favs) {
        favsLoaded.set(true);
        publishItems(null, favs);
    }

    /**
     * switchMap function for search mode. A blank or whitespace keyword clears the list and
     * returns null, so no source is attached. Otherwise it searches within the filtered category
     * or across all favorites, using the current sort clause.
     */
    private LiveData searchFavs(String keyword) {
        if (keyword == null || keyword.trim().length() == 0) {
            empty.setValue(false);
            mergedItems.setValue(null);
            return null;
        }

        String sort = buildSortClause();
        LiveData src;

        if (isCatFiltered()) {
            src = mainDb.favoriteDao().searchFavoritesInCat(catId, keyword, sort);
        } else {
            src = mainDb.favoriteDao().searchFavorites(keyword, sort);
        }
        return src;
    }

    /**
     * For each selected novel that resolves to a chapter path, it records a DLNovel named by that
     * path's final file name. It deletes those names from the main database's download table and
     * adds the records to the novel database's table. With no download folder set, nothing
     * happens, and dataChanged fires only if at least one path resolved.
     */
    private void deleteDownloadedNovels(List selected) {
        String downPath = prefs.getDownloadFolder();
        if (downPath == null) {
            return;
        }

        List dls = new ArrayList();
        List idList = new ArrayList();

        String path;
        File f;
        for (FavObj fav : (List<FavObj>)selected) {
            path = IOUtils.getChapterPath(getApplication(),
                    downPath,
                    ((Favorite) fav).host,
                    ((Favorite) fav).name,
                    ((Favorite) fav).url);

            if (path == null) {
                continue;
            }

            f = new File(path);
            DLNovel dl = new DLNovel();
            dl.path = f.getName();
            dl.host = ((Favorite)fav).host;
            dl.name = ((Favorite)fav).name;
            dl.url = ((Favorite)fav).url;
            dls.add(dl);
            idList.add(dl.path);
        }

        if (!dls.isEmpty()) {
            mainDb.dlNovelDao().deleteNameList(idList);
            novelDb.dlNovelDao().addNovels(dls);
            dataChanged.postValue(null);
        }
    }

    /**
     * false detaches the category source by returning null; true starts a fresh category query.
     */
    private LiveData queryCats(Boolean refreshing) {
        if (!refreshing) {
            return null;
        }

        LiveData src = mainDb.favCatDao().loadCats();

        return src;
    }

    /**
     * Runs on the io executor after reloadFavs. The loaded flags are reset before refreshing is
     * posted true, so publishItems waits for the new query results. When a category filter is
     * active, catsLoaded stays true because categories are not re-queried.
     */
    private void finishLoad(boolean showLoading, String keyword) {
        if (!isCatFiltered()) {
            // load favorite categories only in there are all novels
            if (showLoading) {
                // A fixed 350 ms pause happens only when the spinner was requested and the view is
                // unfiltered.
                SystemClock.sleep(350);
            }
            catsLoaded.set(false);
        }
        favsLoaded.set(false);

        refreshing.postValue(true);

        // only used when search
        if (searchMode) {
            // Re-posting the keyword captured on the main thread makes searchFavs run again with
            // the new sort.
            searchQuery.postValue(keyword);
        }
    }

    /**
     * Marks one favorite deleted by id. The snackbar reports 1 even when no favorite with that id
     * exists.
     */
    private void unfavoriteById(int id) {
        Favorite fav = mainDb.favoriteDao().findFavoriteById(id);

        if (fav != null) {
            mainDb.favoriteDao().setDeletedById(syncHelper.hasSyncedId11(prefs.getSyncItems()), id);
        }

        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_un_fav_selected_items_done, 1));

        // Cache records are updated only when the clear-cache preference is on, the favorite
        // exists, a download folder is set and the chapter path resolves.
        if (prefs.isFavClearCache() && fav != null) {
            String downPath = prefs.getDownloadFolder();
            if (downPath == null) {
                return;
            }

            String path = IOUtils.getChapterPath(getApplication(),
                    downPath, fav.host, fav.name, fav.url);
            if (path == null) {
                return;
            }

            File f = new File(path);

            mainDb.dlNovelDao().deleteNames(f.getName());
            novelDb.dlNovelDao().addNovelNow(fav.name, fav.url, fav.host, f.getName(), null);
            dataChanged.postValue(null);
        }
    }

    /**
     * Deletes the selected categories and the favorites that removeByCats removes for them,
     * toggling refreshing around the writes so that both sources re-query.
     */
    private void removeCategories(List selected) {
        String deFav = prefs.getDefaultFavCat();

        List ids = new ArrayList(selected.size());

        for (FavObj fav : (List<FavObj>)selected) {
            ids.add(((FavCat) fav).catId);
        }

        refreshing.postValue(false);
        boolean hasSID11 = syncHelper.hasSyncedId11(prefs.getSyncItems());
        mainDb.favCatDao().deleteCats(hasSID11, ids);
        mainDb.favoriteDao().removeByCats(hasSID11, (String[]) ids.toArray(new String[0]));
        refreshing.postValue(true);

        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_remove_selected_fav_cats_done, ids.size()));

        // The default favorite category is reset only when it names one of the deleted ids and is
        // not the uncategorized id.
        if (deFav != null && !"19790320".equals(deFav) && ids.contains(deFav)) {
            prefs.setDefaultFavCat(null);
        }

    }

    /**
     * Marks the selected favorites deleted in one batch and, when the clear-cache preference is
     * on, updates their download records too.
     */
    private void unfavoriteItems(List selected) {
        List ids = new ArrayList(selected.size());

        for (FavObj fav : (List<FavObj>)selected) {
            ids.add(((Favorite)fav).id);
        }

        mainDb.favoriteDao().setDeletedByIds(syncHelper.hasSyncedId11(prefs.getSyncItems()), ids);

        showSnackbar(getString(R.string.frag_favs_snack_bar_msg_un_fav_selected_items_done, ids.size()));

        if (prefs.isFavClearCache()) {
            deleteDownloadedNovels(selected);
        }
    }

    private void renameCatInDb(String catId, String newName) {
        mainDb.favCatDao().renameCat(syncHelper.hasSyncedId11(prefs.getSyncItems()),
                catId, newName);
    }

    /**
     * Collects ids and calls the DAO's subscribe or unsubscribe with the sync flag.
     * setCompletedFlag below follows the same pattern.
     */
    private void setSubscribedFlag(List selected, boolean subscribed) {
        List ids = new ArrayList();
        for (FavObj fav : (List<FavObj>)selected) {
            ids.add(((Favorite) fav).id);
        }

        boolean hasSID11 = syncHelper.hasSyncedId11(prefs.getSyncItems());

        if (subscribed) {
            mainDb.favoriteDao().subscribe(hasSID11, ids);
        } else {
            mainDb.favoriteDao().unsubscribe(hasSID11, ids);
        }
    }

    private void setCompletedFlag(List selected, boolean completed) {
        List ids = new ArrayList();
        for (FavObj fav : (List<FavObj>)selected) {
            ids.add(((Favorite) fav).id);
        }

        boolean hasSID11 = syncHelper.hasSyncedId11(prefs.getSyncItems());

        if (completed) {
            mainDb.favoriteDao().markCompleted(hasSID11, ids);
        } else {
            mainDb.favoriteDao().markNotCompleted(hasSID11, ids);
        }
    }

    /**
     * Must run on the main thread. Setting refreshing false detaches both sources at once; the io
     * thread then resets the gates and posts true to re-attach them. showLoading also clears the
     * current list so the spinner replaces it.
     */
    private void reloadFavs(boolean showLoading) {
        refreshing.setValue(false);

        if (showLoading) {
            loading.setValue(true);
            mergedItems.setValue(null);
        }

        empty.setValue(false);
        noFavs.setValue(false);

        // The keyword is read here on the main thread and handed to finishLoad, which only posts
        // values.
        String keyword = searchQuery.getValue();
        NovelApp.ioExecutor().execute(()->finishLoad(showLoading, keyword) );

    }

    /**********
     * retrieve items
     *************/

    private LiveData queryFavs(Boolean refreshing) {
        // Returning null on false detaches the current novel source until the next true value.
        if (!refreshing) {
            return null;
        }

        LiveData src;

        // A category filter limits the query to that category's novels; otherwise all active
        // favorites are loaded.
        String sort = buildSortClause();
        if (isCatFiltered()) {
            // favs in this category
            src = mainDb.favoriteDao().getFavoritesByCat(catId, sort);
        } else {
            // all favorite novels
            src = mainDb.favoriteDao().getActiveFavorites(sort);
        }

        return src;
    }

    /**************
     * retrieve items end
     ********/

    @Override
    protected void onItemSelected(FavObj obj) {
        // Only novels are counted; selected categories leave all three counters unchanged.
        if (!obj.isCat()) {
            Favorite fav = (FavNote) obj;
            if (fav.isSubscribed()) {
                subscribedCount++;
            }
            if (fav.isCompleted()) {
                completedCount++;
            }
            if (fav.lastChapterUrl != null) {
                lastChapterCount++;
            }
        }
    }

    @Override
    protected void onItemDeselected(FavObj obj) {
        // Mirrors onItemSelected, so each counter equals the matching novels still selected.
        if (!obj.isCat()) {
            Favorite fav = (FavNote) obj;
            if (fav.isSubscribed()) {
                subscribedCount--;
            }
            if (fav.isCompleted()) {
                completedCount--;
            }
            if (fav.lastChapterUrl != null) {
                lastChapterCount--;
            }
        }
    }

    /**
     * Refreshes the sort label and reloads with the spinner, which picks up sort field or order
     * changes that checkSettingsChanged does not compare.
     */
    void refreshAll() {
        updateSortLabel();
        reloadFavs(true);
    }

    @Override
    protected void onSelectionCleared() {
        // Resets all three counters when the whole selection is cleared.
        completedCount = 0;
        lastChapterCount = 0;
        subscribedCount = 0;
    }

    /*
        remove selected categories
     */
    void removeSelectedCats() {
        // The checked items are captured before finishActionMode, which may clear the selection.
        List selected = getCheckedItems();

        finishActionMode();

        NovelApp.ioExecutor().execute(()->removeCategories(selected) );

    }

    /**
     * Builds the merged list once. The category source is attached only when unfiltered. In search
     * mode, setting refreshing true loads categories and the saved keyword starts the first
     * search; otherwise a full reload with the spinner starts both queries.
     */
    LiveData<List<FavObj>> getMergedItems() {
        if (mergedItems == null) {
            mergedItems = new MediatorLiveData();

            if (!isCatFiltered()) {
                mergedItems.addSource(catsSource, (Observer<List>) this::onCatsLoaded);
            }

            mergedItems.addSource(favsSource, (Observer<List>) this::onFavsLoaded);

            if (searchMode) {
                refreshing.setValue(true);
                searchQuery.setValue(keyword);
            } else {
                reloadFavs(true);
            }
        }

        return mergedItems;
    }

    /*
    unfavorite selected novels and remove their cache
     */
    void removeSelectedFavs() {
        List selected = getCheckedItems();

        finishActionMode();

        NovelApp.ioExecutor().execute(()->unfavoriteItems(selected) );
    }

    /**
     * Categories are keyed by catId and novels by url. The same keys identify selections and
     * entries in seenNotes.
     */
    @Override
    public String getItemKey(FavObj item) {
        if (item.isCat()) {
            return ((FavCat)item).catId;
        } else {
            return ((Favorite)item).url;
        }
    }

    /**
     * Stores the item and emits its position as a one-shot event.
     */
    void selectItem(int pos, FavObj item) {
        selectedItem = item;
        selectedPosition.setValue(pos);
    }

    /*
   set selected novels subscribe status.
    */
    void setSelectedSubscribed(boolean subscribed) {
        // Action mode ends before the write only when the unselect-after-operation preference is
        // on.
        List selected = getCheckedItems();
        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }
        NovelApp.ioExecutor().execute(()->setSubscribedFlag(selected, subscribed) );

    }

    /*
    set selected novels completed status.
    */
    void setSelectedCompleted(boolean completed) {
        List selected = getCheckedItems();

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }

        NovelApp.ioExecutor().execute(()->setCompletedFlag(selected, completed) );

    }

    /**
     * Returns true only the first time a novel's key is seen while covers are enabled. For
     * example, the first call for url U returns true and records it, and later calls for U return
     * false. With covers off or a null key it returns false.
     */
    public boolean markNoteSeen(FavNote note) {
        if (prefs.isGetCover()) {
            String key = getItemKey(note);
            if (key == null) {
                return false;
            }

            boolean changed = false;
            Boolean seen = (Boolean)seenNotes.get(key);
            if (seen == null || !seen) {
                changed = true;
            }

            if (changed) {
                seenNotes.put(key, true); // save in memory
            }
            return changed;
        }

        return false;
    }

    @Override
    protected boolean filterItem(FavObj item) {
        // The uncategorized header always returns true. Otherwise the result is true for items of
        // the other kind: a category while selecting novels, or a novel while selecting
        // categories.
        if (item.isCat() && ((FavCat)item).catId.equals("19790320")) {
            return true;
        }

        return this.notesMode == item.isCat();
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Restores the page index, category filter, search flag and keyword, each only when its
        // saved-state key is present.
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_MY_NOVELS_IDX")) {
            myNovelsIdx = (int) getSavedState().get("tw.mivetra.easyreader.args.EXTRA_MY_NOVELS_IDX");
        }

        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_FAV_CAT_ID")) {
            catId = (String) getSavedState().get("tw.mivetra.easyreader.args.EXTRA_FAV_CAT_ID");
        }

        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH")) {
            searchMode = (boolean)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH");
        }

        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_KEYWORD")) {
            keyword = (String) getSavedState().get("tw.mivetra.easyreader.args.EXTRA_KEYWORD");
        }

        // A category filter means categories are never loaded, so that gate starts open.
        if (isCatFiltered()) {
            catsLoaded.set(true);
        }

        expandMode = prefs.isFavCatOpenDefault();
        sortByUpdated = prefs.isFavBeTop();

        multiColumn.setValue(prefs.isShowCover());
        // flatList is the inverse of the category-open preference.
        flatList.setValue(expandMode ? false : true);

        // The synthetic header must exist before any publish, because publishItems and
        // groupFavsIntoCats write to it unconditionally.
        uncategorizedCat = new FavCat();
        uncategorizedCat.name = getString(R.string.frag_favs_item_favcat_label_uncategorized);
        uncategorizedCat.catId = "19790320";

        // A saved map restores expansion after recreation. Otherwise only the default-expand
        // category from preferences starts expanded.
        if (getSavedState().contains("_expand")) {
            // restore expanded categories
            expandedCats.putAll((Map) getSavedState().get("_expand"));
        } else {
            setCatExpanded(prefs.getDefaultExpandFavCat(), true);
        }

        if (searchMode) {
            emptyMessage.setValue(getString(R.string.frag_favs_textview_msg_no_novel_related));
            // Search mode keys the novel source off the query; other modes key it off the
            // refreshing flag.
            favsSource = Transformations.switchMap(searchQuery, this::searchFavs);
        } else {
            if (isCatFiltered()) {
                emptyMessage.setValue(getString(R.string.frag_favs_textview_msg_no_favs_in_cat));
            } else {
                emptyMessage.setValue(getString(R.string.frag_favs_textview_msg_no_favs));
            }
            favsSource = Transformations.switchMap(refreshing, this::queryFavs);
        }

        // Always built, but getMergedItems attaches it only when no category filter is set.
        catsSource = Transformations.switchMap(refreshing, this::queryCats);

        updateSortLabel();
    }

    void removeSelectedFromCategory(String catId) {
        List selected = getCheckedItems();

        finishActionMode();

        NovelApp.ioExecutor().execute(()->removeFavsFromCategory(selected, catId) );

    }


    /**
     * Enqueues one archive job with host, name and url for each selected novel. It runs on the
     * caller's thread because it only enqueues the work.
     */
    void archiveSelectedToZip() {
        List list = getCheckedItems();

        List zipDatas = new ArrayList(list.size());

        for (FavObj obj : (List<FavObj>)list) {
            zipDatas.add(new ArchiveWork.ArchiveData(
                    ((Favorite)obj).host,
                    ((Favorite)obj).name,
                    ((Favorite)obj).url)
            );
        }
        ArchiveWork.enqueue(getApplication(), zipDatas);

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }
    }


    /**
     * Updates the cover flag without reloading. A change in category-open mode collapses
     * everything except the uncategorized group and rebuilds the list. A change in the
     * updated-first sort preference also reloads, while other sort changes are not compared here.
     */
    void checkSettingsChanged() {
        boolean changed = false;

        boolean showCover = prefs.isShowCover();
        Boolean shown = (Boolean)multiColumn.getValue();
        if (shown == null || shown != showCover) {
            multiColumn.setValue(showCover);
        }

        // if expand category open config changed, we need to reload the novels immediately
        boolean expandChanged = prefs.isFavCatOpenDefault() != expandMode;

        if (expandChanged) {
            expandedCats.clear();
            changed = true;

            expandedCats.put("19790320", true);
            getSavedState().set("_expand", expandedCats); // update the fill expanded status reference

            expandMode = prefs.isFavCatOpenDefault();

            flatList.setValue(expandMode ? false : true);
        }


        // sort changed, re-run the sort
        boolean ascChanged = prefs.isFavBeTop() != sortByUpdated;
        if (ascChanged) {
            changed = true;
            sortByUpdated = prefs.isFavBeTop();
        }

        if (changed) {
            reloadFavs(false);
        }
    }

    /**
     * mark selected novels for updating it on next check update service running
     */
    void markSelectedForUpdate() {
        List selected = getCheckedItems();

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }

        // markForUpdateCheck writes to the novel database and then posts updateChecked.
        NovelApp.ioExecutor().execute(()->markForUpdateCheck(selected) );
    }

    /**
     * remove selected novel's read logs
     */
    void removeSelectedReadLogs() {
        List selected = getCheckedItems();

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }

        NovelApp.ioExecutor().execute(()->removeReadLogs(selected) );
    }

    void deleteSelectedDownloads() {
        List selected = getCheckedItems();

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }

        // deleteDownloads only forwards to deleteDownloadedNovels.
        NovelApp.ioExecutor().execute(()->deleteDownloads(selected) );
    }

    void clearSelectedLastChapters() {
        List selected = getCheckedItems();

        if (prefs.isUnselectedAfterOp()) {
            finishActionMode();
        }

        NovelApp.ioExecutor().execute(()->removeLastChapters(selected) );
    }

    public void onNoteClick(FavNote note) {
        // In action mode a tap toggles selection instead of opening the novel. onCatClick below
        // follows the same rule.
        if (isActionMode()) {
            toggleSelection(note);
        } else {
            noteClicks.setValue(note);
        }
    }

    public void onCatClick(FavCat cat) {
        if (isActionMode()) {
            toggleSelection(cat);
        } else {
            // In category-open mode a tap expands or collapses the category in place; otherwise
            // the category is emitted for navigation.
            if (prefs.isFavCatOpenDefault()) {
                boolean expand = !cat.isExpanded;
                setCatExpanded(cat.catId, expand);
                reloadFavs(false);
            } else {
                catClicks.setValue(cat);
            }
        }
    }

    public void onCatLongClick(FavCat cat) {
        // Long clicks are ignored during action mode, and the category is emitted only outside it.
        // onNoteLongClick follows the same rule.
        if (isActionMode()) {
            return;
        }

        catLongClicks.setValue(cat);
    }

    public void onNoteLongClick(FavNote note) {
        if (isActionMode()) {
            return;
        }

        noteLongClicks.setValue(note);
    }

    void expandAll() {
        // expandAllCatsInit queries categories, so it is started on the io executor.
        // requestExpandAll does the same.
        NovelApp.ioExecutor().execute(this::expandAllCatsInit);
    }

    void collapseAll() {
        // Clears every entry, including the uncategorized id, then rebuilds the list without a
        // spinner.
        expandedCats.clear();
        reloadFavs(false);
    }

    public boolean selectNote(FavNote note) {
        // The mode is set before toggling so that selection filtering applies to the right kind of
        // item. selectCat does the same for categories.
        notesMode = true;
        toggleSelection(note);
        return true;
    }

    public boolean selectCat(FavCat cat) {
        notesMode = false;
        toggleSelection(cat);
        return true;
    }

    LiveData<Void> getUpdateCheckedEvent() {
        return updateChecked;
    }

    LiveData<Void> getDataChangedEvent() {
        return dataChanged;
    }

    LiveData<Void> getInvalidateEvent() {
        return invalidateEvents;
    }

    LiveData<FavCat> getCatClickEvent() {
        return catClicks;
    }

    void unfavoriteAt(int id) {
        // The lookup, deletion and cache update all run on the io executor.
        NovelApp.ioExecutor().execute(()->unfavoriteById(id) );

    }

    LiveData<FavNote> getNoteClickEvent() {
        return noteClicks;
    }

    public LiveData getEmptyMessage() {
        return emptyMessage;
    }

    String getCatId() {
        return catId;
    }

    LiveData<FavCat> getCatLongClickEvent() {
        return catLongClicks;
    }

    void setSearchQuery(String keyword) {
        // In search mode each new value re-runs searchFavs through the switchMap.
        searchQuery.setValue(keyword);
    }

    LiveData<FavNote> getNoteLongClickEvent() {
        return noteLongClicks;
    }

    public LiveData getLoading() {
        return loading;
    }

    void renameCategory(String catId, String newName) {

        NovelApp.ioExecutor().execute(()->renameCatInDb(catId, newName) );
    }

    public LiveData getEmptyState() {
        return empty;
    }

    public LiveData getSortLabel() {
        return sortLabel;
    }

    public LiveData getNoFavs() {
        return noFavs;
    }

    public LiveData getFlatList() {
        return flatList;
    }

    public LiveData getMultiColumn() {
        return multiColumn;
    }

    public LiveData getSearchQuery() {
        return searchQuery;
    }

    String currentQuery() {
        return searchQuery.getValue();
    }

    boolean isCatFiltered() {
        // A non-null catId comes from the saved-state argument and switches the screen to a flat,
        // single-category view.
        return catId != null;
    }

    boolean hasLastChapters() {
        return lastChapterCount > 0;
    }

    boolean hasCompleted() {
        return completedCount > 0;
    }

    boolean hasSubscribed() {
        return subscribedCount > 0;
    }

    boolean isNotesMode() {
        return notesMode;
    }

    boolean isSearchMode() {
        return searchMode;
    }

    @Override
    public boolean isCurrentPage(int idx) {
        // Compares against the page index from saved state; it is -1 when no index was given.
        return myNovelsIdx == idx;
    }

    @Override
    public void onPageHidden() {
        // Hiding the page ends any active selection.
        finishActionMode();
    }

    void addCategoryAsync(String catName) {
        NovelApp.ioExecutor().execute(()->addCategory(catName) );
    }

    public void requestInvalidate() {
        // Fires the invalidate event with no payload.
        invalidateEvents.call();
    }

    @Override protected List getItems() {
        // Null before the first publish and after a blank search.
        return (List)mergedItems.getValue();
    }

    void removeCategoryAsync(String catId) {
        NovelApp.ioExecutor().execute(()->removeCategoryAndFavs(catId) );
    }


    void requestExpandAll() {
        // Same path as expandAll: database read on io, then map update and reload on the main
        // executor.
        NovelApp.ioExecutor().execute(()->expandAllCatsInit() );
    }

    FavObj getSelectedItem() {
        return selectedItem;
    }

    LiveData<Integer> getSelectedPositionEvent() {
        return selectedPosition;
    }
}
