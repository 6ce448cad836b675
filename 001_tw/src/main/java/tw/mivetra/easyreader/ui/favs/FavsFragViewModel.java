/*
 * Builds the flat list of category headers and favourite entries for the favourites screen, where
 * a category may be followed by its entries, from database queries exposed as LiveData. Trigger
 * values (sortTrigger, catsTrigger, searchKeyword) drive switchMap queries created in onLoad.
 * getItems2 merges those queries into one MediatorLiveData, and rebuildItems regroups each result
 * into currentItems, publishing only after both favourites and categories have arrived. Expand and
 * collapse state is kept in expandedCatIds, saved to and read from the bundle, and applied on
 * every rebuild and by the methods that edit currentItems in place. Database writes run on the app
 * executor, and changes to either count start a delayed settings sync.
 */
package tw.mivetra.easyreader.ui.favs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavCatDao;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class FavsFragViewModel extends ActionModeViewModel<Favorite> {
    private MutableLiveData<String> sortTrigger = new MutableLiveData<>();
    private MutableLiveData<Boolean> catsTrigger = new MutableLiveData<>();
    private LiveData<List<FavCat>> catsSource;
    private LiveData<List<Favorite>> favsSource;
    private MediatorLiveData<List<FavObj>> items;
    private SingleLiveEvent<FavCat> catClickEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Void> scrollEvent = new SingleLiveEvent<>();
    private LiveData<Integer> catCountSource;
    private LiveData<Integer> favCountSource;
    private FavCatDao favCatDao;
    private FavoriteDao favoriteDao;
    private FavCat defaultCat;
    private SingleLiveEvent<Void> settingsChangedEvent = new SingleLiveEvent<>();
    private MutableLiveData<String> searchKeyword = new MutableLiveData<>();

    private boolean searchMode = false;
    private String keyword = null;
    private FavCat initialCat = null;
    private boolean lastExpandPref = false;
    private boolean lastUpdatedPref = false;
    /**
     * Ids of categories whose expanded state is remembered. Normal ids map to true when expanded,
     * but the default category id is inverted: its key, mapped to false, is present only while it
     * is collapsed, so it counts as expanded when absent.
     */
    private HashMap<String, Boolean> expandedCatIds = new HashMap<>();
    /**
     * Both flags are cleared whenever a new query is triggered and set when its result arrives;
     * rebuildItems publishes only when the favourites flag is set and categories are ready or not
     * needed.
     */
    private AtomicBoolean favsReady = new AtomicBoolean(false);
    private AtomicBoolean catsReady = new AtomicBoolean(false);
    /**
     * The single flat list handed to items; the toggle, expand and collapse methods edit it in
     * place and set it again.
     */
    private List<FavObj> currentItems = new ArrayList<>();

    /**
     * Joins the sort field, the sort order and the updated-on-top flag into one string, for
     * example "2_1_true", used as the sortTrigger value that restarts the favourites query.
     */
    private String buildSortKey() {
        String key = PrefsHelper.getInstance(getContext()).fav_sort()
                + "_" + PrefsHelper.getInstance(getContext()).fav_sort_order()
                + "_" + PrefsUtils.isFavBeTop(getContext());
        return key;
    }

    /**
     * Returns an ORDER BY fragment. For example, with updated-on-top on, fav_sort 2 and
     * fav_sort_order 1 it gives "updated DESC, completed ASC, host COLLATE NOCASE DESC, name
     * COLLATE NOCASE ASC"; every sort except name breaks ties by name ascending.
     */
    private String buildSortSql(Context context) {

        PrefsHelper pref = PrefsHelper.getInstance(context);
        int fav_sort = pref.fav_sort();
        int fav_sort_order = pref.fav_sort_order();
        String sql = PrefsUtils.isFavBeTop(context)
                ? "updated DESC, completed ASC, " :
                "completed ASC, ";
        String order = fav_sort_order == 0 ? " COLLATE NOCASE ASC" : " COLLATE NOCASE DESC";

        switch (fav_sort) {
            case 0:
                sql += "name" + order;
                break;
            case 1:
                // "tag IS NULL OR tag=''" evaluates to 0 for tagged rows and 1 for untagged ones,
                // so ascending on it puts favourites without a tag after all tagged ones.
                sql += "tag IS NULL OR tag='', tag" + order + ", name COLLATE NOCASE ASC";
                break;
            case 2:
                sql += "host" + order + ", name COLLATE NOCASE ASC";
                break;
            case 3:
                sql += "added_time" + order + ", name COLLATE NOCASE ASC";
                break;
            case 4:
                sql += "clickcount" + order + ", name COLLATE NOCASE ASC";
                break;
            case 5:
                sql += "fav_author" + order + ", name COLLATE NOCASE ASC";
                break;
            case 6:
                sql += "fav_recent" + order + ", name COLLATE NOCASE ASC";
                break;
        }

        return sql;
    }

    private void postSortKey(boolean fromBackground) {
        // Clearing the ready flag first keeps rebuildItems from publishing until the new sorted
        // query delivers. postValue is used when called off the main thread and setValue
        // otherwise.
        favsReady.set(false);
        if (fromBackground) sortTrigger.postValue(buildSortKey());
        else sortTrigger.setValue(buildSortKey());
    }

    private void postCats(boolean fromBackground) {
        // The trigger value is the open-by-default preference; queryCats only checks it for null,
        // so any change simply reruns the category query.
        catsReady.set(false);
        if (fromBackground) catsTrigger.postValue(PrefsUtils.isFavCatOpenByDefault(getContext()));
        else catsTrigger.setValue(PrefsUtils.isFavCatOpenByDefault(getContext()));
    }

    public void moveFavsAsync(String catId, List<Integer> posFavs) {
        NovelApp.getExecutor().execute(() -> moveFavsInDb(catId, posFavs));
    }

    public void deleteCatAsync(String catId) {
        NovelApp.getExecutor().execute(() -> deleteCatInDb(catId));
    }

    public void renameCatAsync(String catId, String name) {
        NovelApp.getExecutor().execute(() -> renameCatInDb(catId, name));
    }

    public void clearCatFavsAsync(String catId) {
        NovelApp.getExecutor().execute(() -> clearCatFavs(catId));
    }

    /**
     * A non-null initial category turns this into a single-category view: no category query is
     * attached, and favourites are read only from that category.
     */
    public FavsFragViewModel(Context context, Bundle bundle) {
        super(context);
        if (bundle != null) {
            searchMode = bundle.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
            keyword = bundle.getString("tw.mivetra.easyreader.EXTRA_KEYWORD");
            initialCat = FavCat.get(bundle.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT"));
        }
    }

    /**
     * Relies on onLoad having created the sources. Outside search mode the first queries are
     * started on the executor; in search mode a keyword from the bundle starts the search at once.
     */
    public LiveData<List<FavObj>> getItems2() {
        if (items == null) {
            items = new MediatorLiveData<>();
            if (initialCat == null) items.addSource(catsSource, this::onCatsLoaded);
            items.addSource(favsSource, this::onFavsLoaded);
            items.addSource(catCountSource, this::scheduleSync);
            items.addSource(favCountSource, this::scheduleSync);
            if (!searchMode) {
                // Without this, sortTrigger and catsTrigger never get a value and the switchMap
                // sources never query.
                NovelApp.getExecutor().execute(this::loadInitialData);
            } else if (keyword != null) {
                searchKeyword.setValue(keyword);
            }
        }
        return items;
    }

    private void onCatsLoaded(List<FavCat> cats) {
        catsReady.set(true);
        rebuildItems(cats, null);
    }

    private void onFavsLoaded(List<Favorite> favs) {
        favsReady.set(true);
        rebuildItems(null, favs);
    }

    /**
     * Runs on the executor. It waits 350 ms, then posts the category trigger before the sort
     * trigger. Both use postValue because this is not the main thread.
     */
    private void loadInitialData() {
        if (initialCat == null) {
            SystemClock.sleep(350);
            postCats(true);
        }
        postSortKey(true);
    }

    private static final int MSG_UPDATE_CATS = 1;
    /**
     * The Handler uses the looper of the thread that builds this view model, and delayed sync
     * messages run there.
     */
    private final Handler handler = new Handler(msg -> handleSyncMessage(msg));

    private boolean handleSyncMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_CATS:
                SyncAgent.getInstance(getContext()).requestSyncSettings();
                return true;
        }
        return false;
    }

    /**
     * Debounces sync requests: each non-zero count restarts a 500 ms timer, so a burst of count
     * changes leads to a single requestSyncSettings call 500 ms after the last one. Null and zero
     * counts are ignored.
     */
    private void scheduleSync(Integer count) {
        if (count != null && count != 0) {
            handler.removeMessages(MSG_UPDATE_CATS);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_CATS, 500);
        }
    }

    public void search(String key) {
        favsReady.set(false);
        searchKeyword.setValue(key);
    }

    /**
     * When inline expansion is on, the click flips the category, records the new state and inserts
     * or removes that category's entries directly after it in currentItems.
     */
    public void toggleCatExpanded(FavCat cat) {
        if (!PrefsUtils.isFavCatOpenByDefault(getContext())) {
            // Inline expanding is off; hand the click to the UI
            catClickEvent.setValue(cat);
            return;
        }

        boolean nextExpandedState = !cat.isExpanded;

        // 記錄狀態 (屬於內部邏輯)
        if (cat.catId.equals("19790320")) {
            if (nextExpandedState) expandedCatIds.remove("19790320");
            else expandedCatIds.put("19790320", false);
        } else {
            if (nextExpandedState) expandedCatIds.put(cat.catId, true);
            else expandedCatIds.remove(cat.catId);
        }

        // List Operation
        List<FavObj> list = currentItems;
        if (list == null || list.isEmpty()) return;

        // Uses FavCat equality to find the entry, then works on the instance that is actually in
        // the list, because the clicked object may be a different instance.
        int index = list.indexOf(cat);
        if (index < 0) return;

        FavCat realCat = (FavCat) list.get(index);
        realCat.isExpanded = nextExpandedState;

        boolean needScroll = false;
        if (nextExpandedState) {
            // Expand
            if (!realCat.favs.isEmpty()) {
                list.addAll(index + 1, realCat.favs);
            }
        } else {
            // Collapse
            if (!realCat.favs.isEmpty()) {
                list.removeAll(realCat.favs);
                needScroll = true;
            }
        }

        items.setValue(list);

        if (needScroll) {
            scrollEvent.call();
        }
    }

    /**
     * Walks the list from the end so that inserting entries at i + 1 never shifts positions not
     * yet visited. For example, [A, B] with A holding a1 and a2 and B holding b1 becomes [A, B,
     * b1] at i = 1, then [A, a1, a2, B, b1] at i = 0.
     */
    public void expandAll() {
        List<FavObj> list = currentItems;
        if (list == null || list.isEmpty()) return;

        expandedCatIds.clear();

        // scan
        for (int i = list.size() - 1; i >= 0; i--) {
            FavObj o = list.get(i);
            if (o.isCat()) {
                FavCat cat = (FavCat) o;
                if (!cat.isExpanded) {
                    cat.isExpanded = true;
                    if (!cat.favs.isEmpty()) {
                        list.addAll(i + 1, cat.favs);
                    }
                }
                // The default category is left out because, for it, absence from the map already
                // means expanded.
                if (!cat.catId.equals("19790320")) {
                    expandedCatIds.put(cat.catId, true);
                }
            }
        }

        items.setValue(list);
    }

    /**
     * Every non-category row is removed, and the default category is marked collapsed with its
     * false marker.
     */
    public void collapseAll() {
        List<FavObj> list = currentItems;
        if (list == null || list.isEmpty()) return;

        ArrayList<Favorite> rm = new ArrayList<>();

        expandedCatIds.clear();

        // collapse all
        for (FavObj o : list) {
            if (o.isCat()) {
                ((FavCat) o).isExpanded = false;
            } else {
                rm.add((Favorite) o);
            }
        }
        expandedCatIds.put("19790320", false);

        boolean needScroll = false;
        if (!rm.isEmpty()) {
            list.removeAll(rm);
            needScroll = true;
        }

        items.setValue(list);

        if (needScroll) scrollEvent.call();
    }

    public LiveData<Void> getScrollEvent() {
        return scrollEvent;
    }

    public LiveData<FavCat> getCatClickEvent() {
        return catClickEvent;
    }

    /**
     * The four database helpers below run on the executor through the public *Async methods. They
     * do not touch currentItems; new data comes back through the LiveData queries.
     */
    private void moveFavsInDb(String name, List<Integer> posFavs) {
        favoriteDao.moveFavs(getContext(), name, posFavs);
    }

    private void deleteCatInDb(String name) {
        favCatDao.deleteCat(getContext(), name);
    }

    private void renameCatInDb(String name, String toname) {
        favCatDao.renameCat(getContext(), name, toname);
    }

    private void clearCatFavs(String name) {
        favCatDao.clearFavs(getContext(), name);
    }

    /**
     * The key only gates the query. A null trigger produces no source, and the sort order is read
     * again from preferences.
     */
    private LiveData queryFavs(String key) {
        if (key == null) return null;
        String orderSql = buildSortSql(getContext());
        LiveData<List<Favorite>> favs = initialCat == null
                ? favoriteDao.getAllFavs(orderSql)
                : favoriteDao.getFavsInCat(initialCat.catId, orderSql);
        return favs;
    }
    private LiveData queryFavsForSearch(String key) {
        // A blank search clears the list, marks favourites ready and publishes null. Returning
        // null leaves switchMap without a source, so no query runs.
        if (key == null || key.trim().length() == 0) {
            currentItems.clear();
            favsReady.set(true);
            // 搜尋詞為空，直接清空

            if (items != null) {
                items.setValue(null);
            }
            return null;
        }

        // 排序字串
        String orderSql = buildSortSql(getContext());

        // 執行查詢
        LiveData<List<Favorite>> favs = initialCat == null
                ? favoriteDao.searchFavs(key, orderSql)
                : favoriteDao.searchFavsInCat(initialCat.catId, key, orderSql);
        return favs;
    }

    private LiveData queryCats(Boolean key) {
        if (key == null) return null;
        return favCatDao.getCats();
    }

    public void refreshSort() {
        postSortKey(false);
    }

    /**
     * Each call passes exactly one of cats or favs. The category list and the favourite entries
     * come from the previous currentItems, and the new ones replace only the part that changed.
     * Entries with a null catId, or whose category is unknown, go to the default category.
     */
    private void rebuildItems(List<FavCat> cats, List<Favorite> favs) {
        List<FavObj> newList = new ArrayList<>();
        List<FavObj> oldList = new ArrayList<>(currentItems);
        boolean isFavCatOpenByDefault = PrefsUtils.isFavCatOpenByDefault(getContext());

        HashMap<String, FavCat> oldCatsMap = new HashMap<>();
        List<Favorite> oldFavs = new ArrayList<>();

        if (!oldList.isEmpty()) {
            for (FavObj obj : oldList) {
                if (obj.isCat()) {
                    FavCat cat = (FavCat) obj;
                    // Entries of a collapsed category are not rows in the list, so they are
                    // collected from the category itself to keep them across the rebuild.
                    if (!cat.isExpanded && !cat.favs.isEmpty()) oldFavs.addAll(cat.favs);
                    oldCatsMap.put(cat.catId, cat);
                    // The default category is not carried over as a row, because it is added back
                    // at the end only when it has entries.
                    if (cat.catId.equals("19790320")) continue;
                    newList.add(obj);
                } else {
                    oldFavs.add((Favorite) obj);
                }
            }
        }
        currentItems.clear();

        if (isFavCatOpenByDefault) {
            // The default category counts as expanded unless the collapsed marker is present; it
            // is always collapsed when inline expansion is off.
            defaultCat.isExpanded = !expandedCatIds.containsKey("19790320");
        } else {
            defaultCat.isExpanded = false;
        }

        if (cats != null) {
            newList.clear();
            defaultCat.favs.clear();
            defaultCat.hasupdate = false;
            if (!oldFavs.isEmpty()) {
                HashMap<String, FavCat> newCatsMap = new HashMap<>();
                for (FavCat fc : cats) newCatsMap.put(fc.catId, fc);

                for (Favorite fav : oldFavs) {
                    String catId = fav.catId != null ? fav.catId : "19790320";
                    FavCat targetCat = newCatsMap.get(catId);
                    if (targetCat == null) {
                        defaultCat.favs.add(fav);
                        if (fav.isUpdated()) defaultCat.hasupdate = true;
                    } else {
                        targetCat.favs.add(fav);
                        if (fav.isUpdated()) targetCat.hasupdate = true;
                    }
                }
            }
            for (FavCat cat : cats) {
                if (isFavCatOpenByDefault) {
                    // A category already on screen keeps its current state; a new one takes its
                    // saved state from expandedCatIds.
                    cat.isExpanded = expandedCatIds.containsKey(cat.catId);
                    FavCat old = oldCatsMap.get(cat.catId);
                    if (old != null) {
                        cat.isExpanded = old.isExpanded;
                    }
                } else {
                    cat.isExpanded = false;
                }
                // In search mode, categories with no matching entries are hidden.
                if (searchMode && cat.favs.isEmpty()) continue;
                newList.add(cat);
                if (cat.isExpanded) {
                    if (!cat.favs.isEmpty()) {
                        newList.addAll(cat.favs);
                    }
                }
            }
            if (!defaultCat.favs.isEmpty()) {
                if (isFavCatOpenByDefault) {
                    newList.add(defaultCat);
                }
                // With inline expansion off, the default category's entries are listed flat
                // without a header row.
                if (!isFavCatOpenByDefault || defaultCat.isExpanded) {
                    newList.addAll(defaultCat.favs);
                }
            }
        }
        if (favs != null) {
            defaultCat.favs.clear();
            defaultCat.hasupdate = false;
            // The old category objects are reused here, so their entries and update flags are
            // reset before the new favourites are assigned through oldCatsMap, which points to the
            // same objects.
            for (FavObj obj : newList) {
                if (obj.isCat()) {
                    FavCat cat = (FavCat) obj;
                    cat.hasupdate = false;
                    cat.favs.clear();
                }
            }
            for (Favorite fav : favs) {
                String catId = fav.catId != null ? fav.catId : "19790320";
                FavCat cat = oldCatsMap.get(catId);
                if (cat == null) {
                    defaultCat.favs.add(fav);
                    if (fav.isUpdated()) defaultCat.hasupdate = true;
                } else {
                    cat.favs.add(fav);
                    if (fav.isUpdated()) cat.hasupdate = true;
                }
            }
            if (isFavCatOpenByDefault) {
                if (!defaultCat.favs.isEmpty()) {
                    newList.add(defaultCat);
                }
                // UI 組裝：從下往上插入
                int size = newList.size();
                if (size > 0) {
                    for (int i = size - 1; i >= 0; i--) {
                        FavObj o = newList.get(i);
                        if (o.isCat()) {
                            FavCat cat = (FavCat) o;
                            // 只有展開的分類才需要插入收藏
                            if (cat.isExpanded && !cat.favs.isEmpty()) {
                                // insert at i+1
                                newList.addAll(i + 1, cat.favs);
                            }
                        }
                    }
                }
            } else {
                if (!defaultCat.favs.isEmpty()) newList.addAll(defaultCat.favs);
            }
            if (searchMode){
                // Once a search returns results, the category query is rerun so that the cats
                // branch can regroup the results and drop empty categories.
                if (!favs.isEmpty()) postCats(false);
            }
        }
        currentItems.addAll(newList);
        // The result is published only when favourites have loaded and categories have loaded or
        // are not needed; until then currentItems is filled but not sent.
        if ((catsReady.get() || initialCat != null) && favsReady.get())
            items.setValue(currentItems);
        // Fires a scroll event when the rebuilt list is empty or shorter than the previous one.
        if (newList.isEmpty() || newList.size() < oldList.size())
            scrollEvent.call();
    }

    @Override
    protected List<Favorite> getItems() {
        return null;
    }

    @Override
    public String getKey(Favorite detailObj) {
        return null;
    }

    @Override
    protected void openItem(Favorite detailObj) {

    }

    /**
     * Reads back the ids saved under "_expanded": the default category id comes back as its
     * collapsed marker, false, and every other id as expanded, true.
     */
    @Override
    public void onInit(Bundle bundle) {
        super.onInit(bundle);
        if (bundle == null) return;
        ArrayList<String> expanded = bundle.getStringArrayList("_expanded");

        if (expanded != null && !expanded.isEmpty()) {
            for (String catId: expanded) {
                if (catId.equals("19790320")) this.expandedCatIds.put("19790320", false);
                else this.expandedCatIds.put(catId, true);
            }
        }
    }

    /**
     * Must run before getItems2. It creates the default category, then connects favsSource to
     * either the search keyword or the sort trigger, and catsSource to the category trigger.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        lastUpdatedPref = PrefsUtils.isFavBeTop(getContext());
        lastExpandPref = PrefsUtils.isFavCatOpenByDefault(getContext());
        // init default cat
        defaultCat = new FavCat();
        defaultCat.catId = "19790320";
        defaultCat.isExpanded = true;
        defaultCat.hasupdate = false;

        favoriteDao = MyDatabase.getInstance(getContext()).favoriteDao();
        if (searchMode) {
            favsSource = Transformations.switchMap(searchKeyword, key -> queryFavsForSearch(key));
        } else {
            favsSource = Transformations.switchMap(sortTrigger, key -> queryFavs(key));
        }
        favCountSource = favoriteDao.countFavs();

        favCatDao = MyDatabase.getInstance(getContext()).favCatDao();
        catsSource = Transformations.switchMap(catsTrigger, key -> queryCats(key));
        catCountSource = favCatDao.countCats();
    }

    /**
     * A change to the open-by-default setting reruns the category query and announces the change;
     * turning it off also forgets all expand states. This applies only outside the single-category
     * view. A change to updated-on-top re-sorts the favourites.
     */
    public void onPrefsChanged() {
        if (initialCat == null) {
            boolean up = PrefsUtils.isFavCatOpenByDefault(getContext());
            if (lastExpandPref != up) {
                settingsChangedEvent.call();
                if (!up) {
                    expandedCatIds.clear();
                }
                postCats(false);
            }
            lastExpandPref = up;
        }
        boolean update = (PrefsUtils.isFavBeTop(getContext()));
        if (lastUpdatedPref != update) refreshSort();
        lastUpdatedPref = update;
    }

    public LiveData<Void> getSettingsChangedEvent() {
        return settingsChangedEvent;
    }

    public LiveData<String> getSearchKeyword() {
        return searchKeyword;
    }

    /**
     * Writes every key of expandedCatIds into the bundle under "_expanded", and onInit reads them
     * back. For example, a collapsed default category and an expanded category "A" are saved as
     * ["19790320", "A"]. Nothing is written while the list is empty.
     */
    @Override
    public void onRestoreState(Bundle outState) {
        super.onRestoreState(outState);
        if (currentItems != null && !currentItems.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>();
            if (!expandedCatIds.isEmpty()) {
                Set<String> keySet = expandedCatIds.keySet();
                keys.addAll(keySet);
            }
            if (!keys.isEmpty()) outState.putStringArrayList("_expanded", keys);
        }
    }
}
