/*
 * View model for a novel list. It keeps maps of favorites, read notes and favorite sites keyed per
 * novel or host, and writes favorite changes to the databases on a background executor. onInit
 * picks the database sources: everything when siteId is null, or one category or host otherwise.
 * getCombined then wires those sources into one MediatorLiveData, so onInit must run first. Clicks
 * and long presses either toggle action-mode selection or emit one-shot events that the fragment
 * observes. Favorite requests store the novel in selectedNovel and rely on the fragment calling
 * addToFavorites or removeFromFavorites afterwards, while favoriteCount follows the selection so
 * that hasFavorites can report whether selected items are favorites.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.NovelCover;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BaseNovelsVM
        extends ActionModeViewModel<Novel> {

    /**
     * This is the target of favorite operations outside action mode. selectNovelAction,
     * requestAddFavorite and requestRemoveFavorite overwrite it, and nothing here clears it.
     */
    protected Novel selectedNovel;
    /**
     * Null until getCombined creates it; getItems returns null before that.
     */
    protected MediatorLiveData<List<Novel>> combinedLive;

    // local novels data
    private final MutableLiveData hostFlags = new MutableLiveData<>();
    /**
     * Maps a key to its Favorite row; the key is the plugin's novel id, or the URL when there is
     * none.
     */
    private final MutableLiveData favoritesByNovelId = new MutableLiveData<>();
    /**
     * Built the same way as favoritesByNovelId, but holds ReadNoteData rows.
     */
    private final MutableLiveData readNotesById = new MutableLiveData<>();

    private LiveData favoritesSource;
    private LiveData readNotesSource;

    /**
     * Whatever is set here is forwarded unchanged to combinedLive by updateCombined, so its values
     * are the lists the screen displays.
     */
    protected final MutableLiveData searchQuery = new MutableLiveData<>();
    private LiveData favSitesSource;

    /**
     * SingleLiveEvent fields deliver one-shot signals to the fragment. The Void events are fired
     * with null or sendEmpty.
     */
    private final SingleLiveEvent coverUpdatedEvent = new SingleLiveEvent<Void>();
    private final SingleLiveEvent downloadedEvent = new SingleLiveEvent<Void>();

    private final SingleLiveEvent openEvent = new SingleLiveEvent<Novel>();
    private final SingleLiveEvent requestEvent = new SingleLiveEvent<Novel>();
    private final SingleLiveEvent selectEvent = new SingleLiveEvent<Novel>();

    private final SingleLiveEvent addFavoriteEvent = new SingleLiveEvent<Void>();
    private final SingleLiveEvent novelActionEvent = new SingleLiveEvent<Integer>();
    private final SingleLiveEvent removeFavoriteEvent =  new SingleLiveEvent<Void>();

    protected final MyDatabase userDb;
    protected final MyDatabase cacheDb;
    protected final PluginsHelper plugins;
    protected final SyncHelper syncHelper;
    protected final PrefsHelper prefs;
    protected final String siteId;

    /**
     * Updated under synchronized(this), because addFavorites runs on the executor while the
     * selection callbacks run on the caller's thread. Removal in action mode resets it to 0.
     */
    private int favoriteCount; // count of selected favorites

    public BaseNovelsVM(Application application, MyDatabase userDb, MyDatabase cacheDb,
                        SyncHelper syncHelper, PrefsHelper prefs, PluginsHelper plugins, String siteId) {
        super(application);
        this.userDb = userDb;
        this.cacheDb = cacheDb;
        this.syncHelper = syncHelper;
        this.prefs = prefs;
        this.plugins = plugins;
        this.siteId = siteId;
    }

    /**
     * Mutates the given Novel objects in place; an empty list changes nothing.
     */
    protected void setHostForAll(List<Novel> novels, String host) {
        for (Novel novel : novels) {
            novel.host = host;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // A null siteId selects the all-sites view. Only that view observes favorite sites, which
        // is why getCombined adds favSitesSource only in this case.
        if (siteId == null) {
            favoritesSource = userDb.favoriteDao().observeAll();
            favSitesSource = userDb.favSiteDao().observeAllSites();
            readNotesSource = userDb.readNoteDao().observeAllNotes();
        } else {
            // siteId is used as the favorite category here and as the note host on the next line.
            favoritesSource = userDb.favoriteDao().observeByCat(siteId);
            readNotesSource = userDb.readNoteDao().observeNotesByHost(siteId);
        }
    }

    protected HashMap getFavorites() {
        HashMap map = (HashMap) this.favoritesByNovelId.getValue();
        // Never returns null. Before the first favorites update it returns a fresh empty map that
        // is not stored, so lookups simply miss.
        return map == null ? new HashMap<>() : map;
    }

    public boolean isFavorite(Novel novel) {
        String key = getItemKey(novel);
        return getFavorites().get(key) != null;
    }

    public boolean isFavSite(Novel novel) {
        HashMap map = (HashMap) hostFlags.getValue();
        // Boolean.TRUE.equals makes a missing host, or a map that was never set, count as not a
        // favorite site.
        return map != null && Boolean.TRUE.equals(map.get(novel.host));
    }

    /**
     * 從收藏移除
     */
    private void removeFavorite(Novel novel) {
        // Runs on the executor. The favorite is first marked deleted, and the cache clean-up that
        // follows happens only when the clear-cache preference is on, a download folder is set and
        // a chapter path resolves; any missing step returns early with just the deletion done.
        Favorite fav = (Favorite) getFavorites().get(getItemKey(novel));
        if (fav != null) {
            userDb.favoriteDao().setDeletedById(syncHelper.hasSyncedId11(prefs.getSyncItems()), fav.id);

            final String path;
            if (!prefs.isFavClearCache()) {
                return;
            }
            String dir = prefs.getDownloadFolder();
            if (dir == null) {
                return;
            }
            // Only the file name of the chapter path is used as the download record's identity
            // below.
            path = IOUtils.getChapterPath(getApplication(), dir, fav.host, fav.name, fav.url);
            if (path == null) {
                return;
            }
            File f = new File(path);
            String name = f.getName();
            userDb.dlNovelDao().deleteNames(name);
            // The record moves from the user database to the cache database with the same name,
            // and the event then makes the fragment queue ClearCacheWork.
            cacheDb.dlNovelDao().addNovelNow(fav.name, fav.url, fav.host, name, null);

            // postValue, not setValue, because this runs off the main thread.
            downloadedEvent.postValue(null);
        }
    }

    private void removeFavorites(List<Novel> novels) {
        // Only novels that are currently favorites contribute, so ids and favs stay index-aligned.
        // If none match, nothing is written.
        List<Integer> ids = new ArrayList<>();
        List<Favorite> favs = new ArrayList<>();
        HashMap map = getFavorites();

        for (Novel novel : novels) {
            Favorite fav = (Favorite) map.get(getItemKey(novel));
            if (fav != null) {
                ids.add(fav.id);
                favs.add(fav);
            }
        }

        if (!ids.isEmpty()) {
            // All matched favorites are marked deleted in one DAO call before the optional cache
            // clean-up.
            userDb.favoriteDao().setDeletedByIds(syncHelper.hasSyncedId11(prefs.getSyncItems()), ids);

            if (!prefs.isFavClearCache()) {
                return;
            }
            String dir = prefs.getDownloadFolder();
            if (dir == null) {
                return;
            }

            List<DLNovel> dlList = new ArrayList<>();
            List<String> fileNameList = new ArrayList<>();

            for (Favorite fav : favs) {
                // Favorites whose chapter path is null are skipped, so dlList can be shorter than
                // favs. If it ends up empty, no records move and no event fires.
                String path = IOUtils.getChapterPath(getApplication(), dir, fav.host, fav.name, fav.url);
                if (path == null) {
                    continue;
                }
                File f = new File(path);
                DLNovel dl = new DLNovel();
                dl.path = f.getName();
                dl.host = fav.host;
                dl.name = fav.name;
                dl.url = fav.url;
                dlList.add(dl);
                fileNameList.add(dl.path);
            }

            if (!dlList.isEmpty()) {
                userDb.dlNovelDao().deleteNameList(fileNameList);
                cacheDb.dlNovelDao().addNovels(dlList);

                downloadedEvent.postValue(null);
            }
        }
    }

    public void onNovelClicked(Novel novel) {
        // In action mode a tap only toggles selection; otherwise it asks the fragment to open the
        // novel.
        final boolean inAction = isActionMode();
        if (inAction) {
            toggleSelection(novel);
        } else {
            openEvent.setValue(novel);
        }
    }

    public void requestOpenNovel(Novel novel) {
        if (isActionMode()) {
            return;
        }
        openEvent.setValue(novel);
    }

    // 刪除收藏
    void removeFromFavorites() {
        // Clearing in action mode resets favoriteCount to 0 regardless of the unselect preference.
        if (isActionMode()) {
            favoriteCount = 0;

            final List<Novel> copies = getSelectedItems();

            if (prefs.isUnselectedAfterOp()) {
                clearSelection();
            }

            // Database writes run on the app executor, off the caller's thread.
            NovelApp.getExecutor().execute(()-> removeFavorites(copies));
        } else {
            final Novel novel = selectedNovel;
            // Without action mode this acts on the novel last stored by the request methods; if
            // none was stored, nothing happens.
            if (novel == null) {
                return;
            }
            // With no action mode, this acts on the novel last stored by selectNovelAction,
            // requestAddFavorite or requestRemoveFavorite; null does nothing.
            NovelApp.getExecutor().execute(()-> removeFavorite(novel));
        }
    }

    void selectNovelAction(int action, Novel novel) {
        this.selectedNovel = novel;
        // The action code itself is not interpreted here; observers of novelActionEvent receive it
        // after selectedNovel is set.
        novelActionEvent.setValue(action);
    }

    public void requestAddFavorite(Novel novel) {
        this.selectedNovel = novel;
        addFavoriteEvent.sendEmpty();
    }

    public void requestRemoveFavorite(Novel novel) {
        this.selectedNovel = novel;
        removeFavoriteEvent.sendEmpty();
    }

    void addToFavorites(String catId) {
        // "19790320" stands for no category
        if ("19790320".equals(catId)) {
            catId = null;
        }

        // In action mode favoriteCount is reset only when the selection is cleared. If the
        // selection is kept, addFavorites later adds the number of newly favored novels.
        if (isActionMode()) {
            final List<Novel> copies = getSelectedItems();

            if (prefs.isUnselectedAfterOp()) {
                favoriteCount = 0;
                clearSelection();
            }

            // A separate final copy is needed because catId is reassigned above, and a lambda may
            // only capture effectively final locals.
            final String _catId = catId;
            NovelApp.getExecutor().execute(() -> addFavorites(copies, _catId));
        } else {
            final Novel novel = selectedNovel;
            if (novel == null) {
                return;
            }
            final String _catId = catId;
            NovelApp.getExecutor().execute(() -> addFavorite(novel, _catId));
        }
    }

    /**
     * Novels already in the favorites map are skipped. For example, with three selected novels,
     * one already a favorite and one of the other two with a cover, two favorites and one cover
     * are written, and favoriteCount grows by 2 if the selection is kept.
     */
    private void addFavorites(List<Novel> novels, String cat) {
        List<Favorite> favs = new ArrayList<>(novels.size());
        List<NovelCover> covers = new ArrayList<>(novels.size());
        HashMap map = getFavorites();

        for (Novel novel : novels) {
            if (map.get(getItemKey(novel)) != null) {
                continue;
            }
            Favorite fav = new Favorite();
            fav.host = novel.host;
            fav.name = novel.name;
            fav.url = novel.url;
            fav.author = novel.author;
            fav.catId = cat;

            favs.add(fav);

            // A cover row is created only when the novel carries a cover value.
            if (novel.cover != null) {
                NovelCover cover = new NovelCover();
                cover.host = novel.host;
                cover.url = novel.url;
                cover.cover = novel.cover;

                covers.add(cover);
            }
        }

        if (!prefs.isUnselectedAfterOp()) {
            // Synchronized because this runs on the executor, while onItemSelected and
            // onItemDeselected change the same counter.
            synchronized (this) {
                favoriteCount += favs.size();
            }
        }

        userDb.favoriteDao().restoreFavorites(syncHelper.hasSyncedId11(prefs.getSyncItems()), favs);

        if (!covers.isEmpty()) {
            cacheDb.novelCoverDao().addCovers(covers);

            // The fragment reacts to this event by starting GetNovelCoverService.
            coverUpdatedEvent.postValue(null);
        }
    }

    private void addFavorite(Novel novel, String cat) {
        // Unlike addFavorites, this single-novel path does no already-favorite check before
        // writing.
        userDb.favoriteDao().addFavorite(syncHelper.hasSyncedId11(prefs.getSyncItems()),
                novel.host, novel.name, novel.url, novel.author, cat);

        if (novel.cover != null) {
            cacheDb.novelCoverDao().addCover(novel.host, novel.url, novel.cover);

            coverUpdatedEvent.postValue(null);
        }

    }

    public void requestSelect(Novel novel) {
        if (isActionMode()) {
            return;
        }
        // Ignored in action mode; otherwise the novel goes to observers of selectEvent.
        selectEvent.setValue(novel);
    }

    LiveData<List<Novel>> getCombined() {
        // The mediator is built once; later calls return the same instance with the same sources.
        if (combinedLive == null) {
            combinedLive = new MediatorLiveData();
            // The favorites and notes sources only rebuild the side maps and never set
            // combinedLive's value; the visible list comes only from searchQuery.
            combinedLive.addSource(favoritesSource,  novels -> updateFavoriteMap((List) novels));
            combinedLive.addSource(readNotesSource,  notes -> updateReadNoteMap((List) notes));
            // The hook runs after the favorites and notes sources are added and before
            // searchQuery, so subclasses can add their own sources at that point.
            onCombinedCreated(combinedLive);
            combinedLive.addSource(searchQuery, items -> updateCombined((List) items));
            if (siteId == null) {
                combinedLive.addSource(favSitesSource, sites -> updateHostFlags((List) sites));
            }
        }

        return combinedLive;
    }

    void onCombinedCreated(MediatorLiveData mediator) {
        // for subclass
    }

    /**
     * @return 1.有group則group用host為key
     * 2.否則使用novelid為key
     * 3.沒有novelid則用url為key
     * 4.沒有就用name為key
     */
    @Override
    public String getItemKey(Novel novel) {
        // Group rows are keyed by host. For example, a group with host "abc" and any novelid gets
        // the key "abc".
        if (novel.isGroup) {
            return novel.host;
        }

        String key = novel.novelid;
        if (key != null) {
            return key;
        }

        key = novel.url;
        if (key != null) {
            return key;
        }

        key = novel.name;
        // Returns null when novelid, url and name are all null.
        return key;
    }

    public void requestClear() {
        requestEvent.sendEmpty();
    }

    /**
     * A long press always toggles selection and consumes the event, even when action mode is not
     * already active.
     */
    public boolean onNovelLongPress(Novel novel) {
        toggleSelection(novel);
        return true;
    }

    @Override
    protected void onItemSelected(Novel item) {
        // Only favorites change the counter. Toggling a non-favorite leaves it unchanged, so
        // hasFavorites reflects favorites among the selected items.
        if (isFavorite(item)) {
            synchronized (this) {
                favoriteCount++;
            }
        }
    }

    @Override
    protected void onItemDeselected(Novel item) {
        if (isFavorite(item)) {
            synchronized (this) {
                favoriteCount--;
            }
        }
    }

    private void removeFavSite(Novel selectedNovel) {
        // Favorite sites are removed by host, so every entry with that host is affected.
        userDb.favSiteDao().setDeletedByHostArray(syncHelper.hasSyncedId14(prefs.getSyncItems()), selectedNovel.host);
    }

    public void removeSite(Novel novel) {
        NovelApp.getExecutor().execute(() -> removeFavSite(novel));
    }

    /**
     * 把hfav複製一份存到favsite裡面
     */
    public void saveSite(Novel novel) {
        // The copy is written on the executor and takes host, name, url and file from the novel.
        NovelApp.getExecutor().execute(()-> saveFavSite(novel));
    }

    private void saveFavSite(Novel novel) {
        FavSite hf = new FavSite();
        hf.host = novel.host;
        hf.name = novel.name;
        hf.url = novel.url;
        hf.file = novel.file;

        userDb.favSiteDao().insertSiteArray(syncHelper.hasSyncedId14(prefs.getSyncItems()), hf);
    }

    Novel getSelectedNovel() {
        return selectedNovel;
    }

    @Override
    protected List getItems() {
        return combinedLive == null ? null : (List) combinedLive.getValue();
    }

    @Override
    protected boolean isSelectable(Novel novel) {
        // Group header rows can never be selected.
        return !novel.isGroup;
    }

    private void updateCombined(List items) {
        combinedLive.setValue(items);
    }

    private void updateHostFlags(List favSites) {
        // The map is rebuilt from scratch each time. A null or empty list yields an empty map, so
        // isFavSite returns false for every novel.
        final HashMap map = new HashMap();
        if (favSites != null && !favSites.isEmpty()) {
            for (FavSite hf : (List<FavSite>) favSites) {
                map.put(hf.host, true);
            }
        }
        hostFlags.setValue(map);
    }

    private void updateFavoriteMap(List favs) {
        HashMap map = new HashMap();

        for (Favorite fav : (List<Favorite>) favs) {
            // The key comes from the plugin's novel id for the host and URL, falling back to the
            // URL. When two favorites share a key, the later one in the list replaces the earlier.
            String key = plugins.getNovelId(fav.host, fav.url);
            if (key == null) {
                key = fav.url;
            }
            map.put(key, fav);
        }

        favoritesByNovelId.setValue(map);
    }

    private void updateReadNoteMap(List notes) {
        HashMap map = new HashMap();

        for (ReadNoteData note : (List<ReadNoteData>) notes) { // the DAO observes ReadNoteData rows
            // Same keying as updateFavoriteMap: plugin novel id first, then URL, with the last
            // note winning on a duplicate key.
            String key = plugins.getNovelId(note.host, note.url);
            if (key == null) {
                key = note.url;
            }
            map.put(key, note);
        }

        readNotesById.setValue(map);
    }

    // getters

    LiveData<Integer> getNovelActionEvent() {
        return novelActionEvent;
    }
    LiveData<Void> getCoverUpdatedEvent() { return coverUpdatedEvent; }
    LiveData<Void> getDownloadedEvent() { return downloadedEvent; }

    LiveData<Void> getRequestEvent() {
        return requestEvent;
    }
    LiveData<Novel> getSelectEvent() {
        return selectEvent;
    }
    LiveData<Novel> getOpenEvent() { return openEvent; }
    public LiveData getFavoritesLive() { return favoritesByNovelId; }

    public LiveData getHostFlagsLive() { return hostFlags; }

    public LiveData getReadNotesLive() { return readNotesById; }

    LiveData<Void> getAddFavoriteEvent() { return addFavoriteEvent; }

    LiveData<Void> getRemoveFavoriteEvent() {
        return removeFavoriteEvent;
    }

    boolean hasFavorites() {
        // True when at least one selected item was a favorite when it was selected, or when
        // favorites were added while the selection was kept.
        return favoriteCount > 0;
    }

}
