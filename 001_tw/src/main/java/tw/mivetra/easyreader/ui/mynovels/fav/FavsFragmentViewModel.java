/*
 * Builds the favorites screen list, in which category rows and favorite rows are mixed in one
 * FavObj list and categories can expand to show their favorites. init must run before getFavsLive.
 * init ties favsSrc to queryLive (search) or keywordLive (browse), and catsSrc to qcatsLive, each
 * mapped to DAO queries. getFavsLive merges these sources in a MediatorLiveData. Every arrival of
 * categories or favorites goes to rebuild, which regroups favorites under categories in the shared
 * favcats list using expandedCats and the sort preferences. Category edits and favorite moves run
 * on NovelApp.executor(), and nonzero count changes schedule one delayed sync request.
 */
package tw.mivetra.easyreader.ui.mynovels.fav;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavCatDao;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModelOld;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class FavsFragmentViewModel extends ActionModeViewModelOld<Favorite> {

    /**
     * Created lazily in getFavsLive. favcats is only filled by rebuild, which runs only from
     * sources attached there, so collapseAll, expandAll and toggleCat return early before this
     * exists.
     */
    private MediatorLiveData<List<FavObj>> favsLive;
    private final MutableLiveData<String> queryLive = new MutableLiveData<>();

    private FavoriteDao favsDao;
    private FavCatDao catsDao;
    private LiveData<List<FavCat>> catsSrc;
    private LiveData<Integer> catalogSrc;

    /**
     * Holds the showFavsInCats preference. Any non-null value makes catsSrc load categories
     * through getCats.
     */
    private final MutableLiveData<Boolean> qcatsLive = new MutableLiveData<>();
    /**
     * In browse mode this carries the prefskey string, not a search word. A new value re-runs
     * filterFavs with a freshly built sort clause.
     */
    private final MutableLiveData<String> keywordLive = new MutableLiveData<>();
    private LiveData<List<FavNote>> favsSrc;
    private LiveData<Integer> favsCntSrc;

    private final SingleLiveEvent<FavCat> catClickEve = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> resetEve = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> resyncEve = new SingleLiveEvent<>();

    private final MutableLiveData<String> sortLive = new MutableLiveData<>(null);

    private FavCat defCat;
    /**
     * Set from ARGUMENT_FAVCAT. When non-null, only that category's favorites are queried and
     * category rows are not observed.
     */
    private FavCat selcat = null;

    /**
     * These two fields are preference snapshots taken in init. onPrefsChanged compares against
     * them to detect what changed.
     */
    private boolean resyncPrefs = false;
    private boolean prefsUpdatedFav = false;
    /**
     * Only the keys are read. An ordinary category id present means expanded. defCat's id present
     * means collapsed, because defCat is expanded by default.
     */
    private final HashMap<String, Boolean> expandedCats = new HashMap<>();

    private int sortOption;
    private int sortOrder;

    private final String query;
    private final boolean searchFavs;
    private final int myNovelsIdx;

    /**
     * Together with QCatsFavsLiveLoaded, this gates publishing in rebuild until both categories
     * and favorites have arrived for the current request.
     */
    private final AtomicBoolean catsLiveLoaded = new AtomicBoolean(false);
    private final AtomicBoolean QCatsFavsLiveLoaded = new AtomicBoolean(false);

    /**
     * The flat display list, mutated in place by rebuild and the expand/collapse methods. favsLive
     * is handed this same instance.
     */
    private final List<FavObj> favcats = new ArrayList<>();

    /**
     * Last keyword given to searchFav. onPrefsChanged re-runs it when sorting changes.
     */
    private String lastQuery;

    /**
     * args must be non-null. A category argument switches the view model to single-category mode
     * through selcat.
     */
    public FavsFragmentViewModel(Context c, Bundle args) {
        super(c);
        query = args.getString("ARGUMENT_QUERY");
        searchFavs = args.getBoolean("ARGUMENT_IS_SEARCH");
        String cat = args.getString("ARGUMENT_FAVCAT");
        if (cat != null) {
            selcat = FavCat.get(cat);
        }
        myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
    }

    /**
     * scheduleSync posts the only message handled here, what == 1, which asks SyncAgent for a
     * sync.
     */
    private final Handler handler = new Handler(message -> {
        if (message.what == 1) {
            SyncAgent.getInstance(getContext()).requestSync();
            return true;
        }
        return false;
    });

    @Override
    public void restoreState(Bundle outState) {
        super.restoreState(outState);

        if (outState == null) return;

        // Restores the ids written by saveState. defCat's id gets false and the others get true,
        // matching the key meanings of expandedCats.
        ArrayList<String> expanded = outState.getStringArrayList("_expanded");
        if (expanded != null && !expanded.isEmpty()) {
            for (String catId : expanded) {
                if (catId.equals("19790320"))
                    expandedCats.put(catId, false);
                else
                    expandedCats.put(catId, true);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        prefsUpdatedFav = PrefsUtils.isSortUpdatedFirst(getContext());
        resyncPrefs = PrefsUtils.showFavsInCats(getContext());

        // Catch-all category for favorites whose catId is null or not among the loaded categories.
        // The rows and lookups below recognise it by this id.
        defCat = new FavCat();
        defCat.catId = "19790320";
        defCat.isExpanded = true;
        defCat.hasupdate = false;

        MyDatabase db = MyDatabase.getInstance(getContext());

        // query favorites
        favsDao = db.favoriteDao();
        // In search mode a category load starts at once. Browse mode gets its first loads from
        // loadInitial.
        if (searchFavs) {
            favsSrc = Transformations.b(queryLive, k -> searchFav(k));
            refreshCats(false);
        } else {
            favsSrc = Transformations.b(keywordLive, k -> filterFavs(k));
        }

        favsCntSrc = favsDao.observeCount();

        // query fav cats
        catsDao = db.favCatDao();
        catsSrc = Transformations.b(qcatsLive, b -> getCats(b));
        catalogSrc = catsDao.observeCatCount();

        updateSortInfo();
    }

    /**
     * Runs on the executor from getFavsLive. When no category is selected, it waits 350 ms and
     * forces a category reload, then forces a favorites reload.
     */
    private void loadInitial() {
        if (selcat == null) {
            SystemClock.sleep(350);
            refreshCats(true);
        }
        refreshFavs(true);
    }

    /**
     * Builds an ordering clause for the DAO queries. Example: updated-first on, option 3, order 1
     * gives "updated DESC, completed ASC, added_time DESC, CASE WHEN fav_alias IS  NOT NULL THEN
     * fav_alias ELSE name END ASC".
     */
    private String buildSortClause(Context c) {
        PrefsHelper prefs = PrefsHelper.getInstance(c);

        int sortby = prefs.getFavSortOption();
        int sortorder = prefs.getFavSortOrder();

        StringBuilder b = new StringBuilder();
        if (PrefsUtils.isSortUpdatedFirst(c)) {
            b.append("updated").append(" DESC, ").append("completed").append(" ASC, ");
        } else {
            b.append("completed").append(" ASC, ");
        }
        // Order 0 is ascending and any other value is descending.
        String order = sortorder == 0 ? " ASC" : " DESC";
        switch (sortby) {
            case 0:
                // Option 0 sorts by alias when one is set, otherwise by name. Options 1 to 6 use
                // that same expression as an ascending tiebreak. Any other option adds nothing
                // after the prefix.
                b.append("CASE WHEN fav_alias IS NOT NULL THEN fav_alias ELSE name END").append(order);
                break;
            case 1:
                b.append("tag")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
            case 2:
                b.append("host")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
            case 3:
                b.append("added_time")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
            case 4:
                b.append("clickcount")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
            case 5:
                b.append("fav_author")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
            case 6:
                b.append("fav_recent")
                        .append(order).append(", ")
                        .append("CASE WHEN fav_alias IS  NOT NULL THEN fav_alias ELSE name END ASC");
                break;
        }

        return b.toString();
    }

    /**
     * The keyword is only a trigger, and only null is checked. Returning null gives the
     * Transformations mapping no source.
     */
    private LiveData filterFavs(String keyword) {
        if (keyword == null) {
            return null;
        }
        String sc = buildSortClause(getContext());
        if (selcat == null) {
            return favsDao.loadAll(sc);
        } else {
            return favsDao.loadByCat(selcat.catId, sc);
        }
    }

    /**
     * A blank keyword clears favcats, marks favorites as loaded and passes null to favsLive
     * without querying the DAO.
     */
    private LiveData searchFav(String keyword) {
        lastQuery = keyword;
        if (keyword == null || keyword.trim().length() == 0) {
            favcats.clear();
            QCatsFavsLiveLoaded.set(true);
            if (favsLive != null)
                favsLive.o(null);
            return null;
        }

        String sc = buildSortClause(getContext());

        if (selcat == null) {
            return favsDao.searchAll(keyword, sc);
        } else {
            return favsDao.searchInCat(selcat.catId, keyword, sc);
        }
    }

    /**
     * null means no query. Any Boolean loads all categories, because the flag's value is not
     * passed on.
     */
    private LiveData getCats(Boolean resync) {
        if (resync == null) return null;
        return catsDao.loadCats();
    }

    /**
     * Clearing the flag holds back rebuild output until categories arrive again. loadInitial runs
     * on the executor and passes true to take the m path.
     */
    private void refreshCats(boolean forceUpdate) {
        catsLiveLoaded.set(false);

        if (forceUpdate) {
            qcatsLive.m(PrefsUtils.showFavsInCats(getContext()));
        } else {
            qcatsLive.o(PrefsUtils.showFavsInCats(getContext()));
        }
    }

    /**
     * Same pattern as refreshCats, for the favorites-loaded flag and keywordLive.
     */
    private void refreshFavs(boolean forceUpdate) {
        QCatsFavsLiveLoaded.set(false);

        if (forceUpdate)
            keywordLive.m(prefskey());
        else
            keywordLive.o(prefskey());
    }

    /**
     * Example: option 2, order 1, updated-first true gives "2_1_true". Any change to these
     * preferences yields a new string, which triggers filterFavs.
     */
    private String prefskey() {
        return PrefsHelper.getInstance(getContext()).getFavSortOption() + "_" + PrefsHelper.getInstance(getContext()).getFavSortOrder() + "_" + PrefsUtils.isSortUpdatedFirst(getContext());
    }

    /**
     * Indexes both resource arrays with the raw preference values, so those values must fall
     * inside the arrays. It also refreshes the snapshots that onPrefsChanged compares against.
     */
    public void updateSortInfo() {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        int sortby = prefs.getFavSortOption();
        int sortorder = prefs.getFavSortOrder();
        String[] opts = getContext().getResources().getStringArray(R.array.fav_sorting_options);
        String[] ords = getContext().getResources().getStringArray(R.array.sorting_order_options);
        String msg = getString(R.string.label_sort_order_info, opts[sortby], ords[sortorder]);
        sortLive.o(msg);
        sortOption = sortby;
        sortOrder = sortorder;
    }

    public boolean isSearch() {
        return searchFavs;
    }

    public boolean isMyNovelsIdx(int idx) {
        return myNovelsIdx == idx;
    }

    public LiveData<Void> getResordEve() {
        return resetEve;
    }

    public void renameCat(String catId, String title) {
        NovelApp.executor().execute(() -> updateCatTitle(catId, title));
    }

    private void updateCatTitle(String catId, String title) {
        catsDao.rename(getContext(), catId, title);
    }

    public LiveData<Void> getResyncEve() {
        return resyncEve;
    }

    public void deleteCat(String catId) {
        NovelApp.executor().execute(() -> deleteCatRecord(catId));
    }

    private void deleteCatRecord(String catId) {
        catsDao.delete(getContext(), catId);
    }

    public void moveFavsToCategory(String catId, List<Integer> favsIdx) {
        NovelApp.executor().execute(() -> moveFavsToCat(catId, favsIdx));
    }

    private void moveFavsToCat(String catId, List favsIdx) {
        favsDao.moveToCat(getContext(), catId, favsIdx);
    }

    /**
     * Compares the current preferences against the snapshots and reloads only what changed, then
     * stores the new snapshots.
     */
    public void onPrefsChanged() {
        // resync catalogs
        if (selcat == null) {
            boolean newV = PrefsUtils.showFavsInCats(getContext());
            if (resyncPrefs != newV) {
                resyncEve.call();

                // Turning grouping off forgets which categories were expanded.
                if (!newV)
                    expandedCats.clear();
                refreshCats(false);
            }
            resyncPrefs = newV;
        }

        // reload favorites
        boolean newV2 = PrefsUtils.isSortUpdatedFirst(getContext());
        int sopt = PrefsHelper.getInstance(getContext()).getFavSortOption();
        int sodr = PrefsHelper.getInstance(getContext()).getFavSortOrder();
        // A change to any of the three sort settings reloads favorites. The sort label changes
        // only when the option or the order changed.
        if (prefsUpdatedFav != newV2 || sortOption != sopt || sortOrder != sodr) {
            if (sortOption != sopt || sortOrder != sodr)
                updateSortInfo();
            // Search mode re-runs lastQuery so searchFav builds a new clause. Without an earlier
            // query, nothing reloads.
            if (searchFavs) {
                if (lastQuery != null)
                    setKeyword(lastQuery);
            } else
                refreshFavs(false);
        }
        prefsUpdatedFav = newV2;
    }

    public LiveData<List<FavObj>> getFavsLive() {
        if (favsLive == null) {
            favsLive = new MediatorLiveData<>();
            if (selcat == null) // observe fav cats array if no selected cat
                favsLive.addSource(catsSrc, list -> onCatsLoaded(list));
            favsLive.addSource(favsSrc, list -> onFavsLoaded(list));
            // Both the category count and the favorites count feed scheduleSync.
            favsLive.addSource(catalogSrc, val -> scheduleSync(val));
            favsLive.addSource(favsCntSrc, val -> scheduleSync(val));

            // Browse mode starts loading on the executor. Search mode starts only when a query
            // argument was given.
            if (!isSearch()) {
                NovelApp.executor().execute(this::loadInitial);
            } else if (query != null) {
                queryLive.o(query);
            }
        }
        return favsLive;
    }

    public LiveData<FavCat> getCatClickEve() {
        return catClickEve;
    }

    /**
     * Marks every category collapsed and removes all favorite rows, leaving only category rows.
     * The entry for defCat's id records defCat as collapsed. resetEve fires only when rows were
     * removed.
     */
    public void collapseAll() {
        List<FavObj> arrays = favcats;
        if (arrays == null || arrays.isEmpty()) return;

        List<Favorite> removedArrays = new ArrayList<>();
        expandedCats.clear();
        boolean changed = false;
        for (FavObj it : arrays) {
            if (it.isCat()) {
                ((FavCat) it).isExpanded = false;
            } else {
                removedArrays.add((Favorite) it);
            }
        }
        expandedCats.put("19790320", false);
        if (!removedArrays.isEmpty()) {
            changed = true;
            arrays.removeAll(removedArrays);
        }

        favsLive.o(arrays);
        if (changed)
            resetEve.call();
    }

    public void removeCat(String catid) {
        NovelApp.executor().execute(() -> removeCatAndFavs(catid));
    }

    private void removeCatAndFavs(String catId) {
        catsDao.deleteWithFavs(getContext(), catId);
    }

    /**
     * Walks backwards so that inserting favorites after index i does not shift categories not yet
     * visited. Example: for [A, B], B's favorites go in at 2 first, then A's at 1.
     */
    public void expandAll() {
        List<FavObj> arrays = favcats;
        if (arrays == null || arrays.isEmpty()) return;

        expandedCats.clear();
        for (int i = arrays.size() - 1; i >= 0; i--) {
            FavObj it = arrays.get(i);
            if (it.isCat()) {
                FavCat c = (FavCat) it;
                if (!c.isExpanded) {
                    c.isExpanded = true;
                    if (!c.favs.isEmpty())
                        arrays.addAll(i + 1, c.favs);
                }
                // defCat is left out because clearing already removed its collapse marker, and its
                // default is expanded.
                if (!c.catId.equals("19790320"))
                    expandedCats.put(c.catId, true);
            }
        }

        favsLive.o(arrays);
    }


    /**
     * When grouping is off, a category tap is emitted on catClickEve instead of expanding the
     * category.
     */
    public void toggleCat(FavCat cat) {
        if (!PrefsUtils.showFavsInCats(getContext())) {
            catClickEve.o(cat);
            return;
        }

        boolean expanded = !cat.isExpanded;

        // defCat's marker works the opposite way to other categories: removing it means expanded.
        if (cat.catId.equals("19790320")) {
            if (expanded) {
                expandedCats.remove("19790320");
            } else {
                expandedCats.put("19790320", false);
            }
        } else {
            if (expanded) {
                expandedCats.put(cat.catId, true);
            } else {
                expandedCats.remove(cat.catId);
            }
        }

        List<FavObj> arrays = favcats;
        if (arrays == null || arrays.isEmpty()) return;

        // Looks the category up by indexOf and then works on the list's own element, so a
        // different but equal argument still changes the stored row.
        int idx = arrays.indexOf(cat);
        if (idx < 0) return;

        cat = (FavCat) arrays.get(idx);
        cat.isExpanded = expanded;
        boolean changed = false;

        if (expanded) {
            if (!cat.favs.isEmpty()) {
                arrays.addAll(idx + 1, cat.favs);
            }
        } else {
            if (!cat.favs.isEmpty()) {
                // Removes from the list every row equal to one of this category's favorites.
                arrays.removeAll(cat.favs);
                changed = true;
            }
        }
        favsLive.o(arrays);

        if (changed)
            resetEve.call();
    }

    @Override
    protected List<Favorite> getItems() {
        return null;
    }

    @Override
    public String getItemKey(Favorite fav) {
        return null;
    }

    /**
     * Writes the expandedCats keys only when the list is non-empty and at least one key exists.
     */
    @Override
    public void saveState(Bundle out) {
        super.saveState(out);

        List<FavObj> arrays = favcats;
        if (arrays == null || arrays.isEmpty()) return;

        ArrayList<String> expanded = new ArrayList<>();
        if (!expandedCats.isEmpty())
            expanded.addAll(expandedCats.keySet());
        if (!expanded.isEmpty())
            out.putStringArrayList("_expanded", expanded);
    }

    @Override
    protected void processItem(Favorite newValue) {
    }

    public LiveData<String> getQueryLive() {
        return queryLive;
    }

    public LiveData<String> getSortInfo() {
        return sortLive;
    }

    /**
     * Re-issues the current prefskey, which reloads browse-mode favorites.
     */
    public void resetKeyword() {
        refreshFavs(false);
    }

    /**
     * Clears the favorites-loaded flag before changing the query, so rebuild does not publish
     * stale rows.
     */
    public void setKeyword(String k) {
        QCatsFavsLiveLoaded.set(false);
        queryLive.o(k);
    }

    private void onFavsLoaded(List favs) {
        QCatsFavsLiveLoaded.set(true);
        rebuild(null, favs);
    }

    private void onCatsLoaded(List cats) {
        catsLiveLoaded.set(true);
        rebuild(cats, null);
    }

    /**
     * Called with exactly one non-null list: categories from onCatsLoaded or favorites from
     * onFavsLoaded. The side not given is rebuilt from what favcats already holds.
     */
    private void rebuild(List<FavCat> catalogs, List<FavNote> favs) {
        final List<FavObj> firstTime = new ArrayList<>();

        final List<FavObj> currentList = favcats;
        final int prevSize = currentList.size();

        boolean favsFromCats = PrefsUtils.showFavsInCats(getContext());

        final HashMap<String, FavCat> cats = new HashMap<>();
        List<Favorite> collapsedFavs = new ArrayList<>();

        // Collects the existing categories by id, plus every favorite shown or hidden inside
        // collapsed categories. A category-only refresh can then regroup favorites without
        // reloading them.
        if (!currentList.isEmpty()) {
            for (FavObj favObj : currentList) {
                if (favObj.isCat()) {
                    FavCat cat = (FavCat) favObj;
                    // if the list changed, previously collapsed cats' subfavs should be added again
                    if (!cat.isExpanded && !cat.favs.isEmpty()) {
                        collapsedFavs.addAll(cat.favs);
                    }
                    cats.put(cat.catId, cat);
                    if (!cat.catId.equals("19790320")) {
                        firstTime.add(favObj);
                    }
                } else {
                    collapsedFavs.add((Favorite) favObj);
                }
            }
        }

        currentList.clear();

        // defCat is expanded only when grouping is on and no collapse marker exists.
        defCat.isExpanded = favsFromCats && !expandedCats.containsKey("19790320");

        // Category path: the new category objects replace the old ones, and the known favorites
        // are regrouped by catId. A favorite whose catId is null, or names no loaded category,
        // goes to defCat.
        if (catalogs != null) {
            firstTime.clear();
            defCat.favs.clear();
            defCat.hasupdate = false;

            if (!collapsedFavs.isEmpty()) {
                HashMap<String, FavCat> catids = new HashMap<>();
                for (FavCat cat : catalogs) {
                    catids.put(cat.catId, cat);
                }
                for (Favorite fit : collapsedFavs) {
                    String ccid = fit.catId == null ? "19790320" : fit.catId;
                    FavCat nc = catids.get(ccid);
                    if (nc == null) {
                        defCat.favs.add(fit);
                        if (fit.isUpdated())
                            defCat.hasupdate = true;
                    } else {
                        nc.favs.add(fit);
                        if (fit.isUpdated())
                            nc.hasupdate = true;
                    }
                }
            }

            for (FavCat cit : catalogs) {
                if (favsFromCats) {
                    // Expansion comes from expandedCats, but a previous row with the same id
                    // passes on its current state.
                    cit.isExpanded = expandedCats.containsKey(cit.catId);
                    FavCat ec = cats.get(cit.catId);
                    if (ec != null) {
                        cit.isExpanded = ec.isExpanded;
                    }
                } else {
                    cit.isExpanded = false;
                }

                // During a search, categories with no matching favorites are left out.
                if (searchFavs && cit.favs.isEmpty()) {
                    // if search favs, and no keyword matched, don't display the empty cat
                } else {
                    firstTime.add(cit);
                    if (cit.isExpanded && !cit.favs.isEmpty())
                        firstTime.addAll(cit.favs);
                }
            }

            // defCat always comes last. Without grouping, only its favorites are listed, with no
            // header row.
            if (!defCat.favs.isEmpty()) {
                if (favsFromCats)
                    firstTime.add(defCat);
                if (!favsFromCats || defCat.isExpanded)
                    firstTime.addAll(defCat.favs);
            }
        }

        // favorites
        if (favs != null) {
            defCat.favs.clear();
            defCat.hasupdate = false;

            for (FavObj o : firstTime) {
                if (o.isCat()) {
                    FavCat c = (FavCat) o;
                    c.hasupdate = false;
                    c.favs.clear();
                }
            }

            for (Favorite fit : favs) {
                String ccid = fit.catId == null ? "19790320" : fit.catId;
                FavCat nc = cats.get(ccid);
                if (nc == null) {
                    defCat.favs.add(fit);
                    if (fit.isUpdated())
                        defCat.hasupdate = true;
                } else {
                    nc.favs.add(fit);
                    if (fit.isUpdated())
                        nc.hasupdate = true;
                }
            }

            if (favsFromCats) {
                if (!defCat.favs.isEmpty()) {
                    firstTime.add(defCat);
                }

                // Inserts each expanded category's favorites directly after it. Going backwards
                // keeps the earlier indices valid.
                int count = firstTime.size();
                if (count > 0) {
                    // expand if needed
                    for (int i = count - 1; i >= 0; i--) {
                        FavObj o = firstTime.get(i);
                        if (o.isCat()) {
                            FavCat c = (FavCat) o;
                            if (c.isExpanded && !c.favs.isEmpty()) {
                                firstTime.addAll(i + 1, c.favs);
                            }
                        }
                    }
                }
            } else {
                if (!defCat.favs.isEmpty()) {
                    firstTime.addAll(defCat.favs);
                }
            }

            // Search results trigger a category reload so the category rows refresh. That reload
            // comes back through onCatsLoaded into rebuild.
            if (searchFavs && !favs.isEmpty()) {
                // if querying, reload fav cats to refresh the fav count of each cat item
                refreshCats(false);
            }
        }

        currentList.addAll(firstTime);

        // With selcat set, categories are never observed, so only the favorites flag is required.
        if ((catsLiveLoaded.get() || selcat != null) && QCatsFavsLiveLoaded.get()) {
            favsLive.o(currentList);
        }

        // Signals a reset when the list became empty or shorter than before.
        if (firstTime.isEmpty() || firstTime.size() < prevSize) { // call in case in edit mode and items are set
            // to zero
            resetEve.call();
        }
    }

    /**
     * null or zero counts are ignored. Removing the pending message turns a burst of changes into
     * one request: changes at 0 ms and 300 ms produce a single sync at 800 ms.
     */
    private void scheduleSync(Integer val) {
        if (val == null || val == 0) return;

        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }
}
