/*
 * Loads the list of online sites into a local sites database and exposes it as LiveData for a list
 * screen, together with loading, message and dialog state. Outside search mode, reloadSites resets
 * state on the main thread and starts either fetchOnlineSites (network sources) or loadOfflineFile
 * (a cached sites.json) on a background executor. Each loader rewrites the online-site table and
 * posts loaded=true, which switches siteList to a query of that table and feeds applySites, which
 * filters the list and picks the message. In search mode, siteList follows the selected-host value
 * through searchSites instead. onInit must run before getSiteResults, because getSiteResults
 * subscribes to siteList.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/*
    站台
 */

public class OnlineSitesVM extends BaseSitesVM<OnlineSiteFav> {

    /**
     * Rows for the list, built by onInit as a switchMap over loaded or over the selected-host
     * value; getSiteResults attaches it to sitesLiveData, so it must be set before that call.
     */
    private LiveData siteList;

    /**
     * Starts true so the screen opens in the loading state; each reloadSites sets it true again,
     * and it turns false when a load ends or cannot start.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);

    // 錯誤訊息
    private final MutableLiveData<String> message = new MutableLiveData<>(null);
    // 依據是否有message,決定message warning visible
    private final MediatorLiveData<Boolean> messageVisible = new MediatorLiveData<>();
    /**
     * True only when the offline list came out empty or was cleared while offline sites are in
     * use; each reload resets it to false.
     */
    private final MutableLiveData noOfflineSites = new MutableLiveData(false);

    /**
     * Copy of the use-offline-sites preference, read on the first getSiteResults and on each
     * onRefresh; reloadSites reads it to choose between the offline file and the network.
     */
    private final MutableLiveData offlineMode = new MutableLiveData(false);
    /**
     * Carries dialog Bundles to the screen once each; the failed-fetch prompt and the offline FAQ
     * both go through here.
     */
    private final SingleLiveEvent dialogEvent = new SingleLiveEvent();

    /**
     * Fires once after runImport has written sites.json to the cache folder; it does not reload
     * the list itself.
     */
    private final SingleLiveEvent importDone = new SingleLiveEvent<>();

    /**
     * Turns true after a background load has rewritten the online-site table, and the switchMap in
     * onInit reacts by querying that table; reloadSites sets it false so the old query is dropped.
     */
    private final MutableLiveData loaded = new MutableLiveData(false);

    private final SyncHelper syncHelper;
    private final PrefsHelper prefs;
    /**
     * mainDb is the catalog database passed in: the source of faved hosts and the place where new
     * favorites are marked dirty. sitesDb is the search database: it holds the online-site table
     * and a working copy of the fav hosts.
     */
    private final MyDatabase mainDb;
    private final MyDatabase sitesDb;

    public OnlineSitesVM(Application app, Bundle args, MyDatabase catalogDb, MyDatabase searchDb, SyncHelper sync, PrefsHelper prefs, PluginsHelper ph) {
        super(app, args, catalogDb, searchDb, prefs, ph);
        this.syncHelper = sync;
        this.prefs = prefs;
        this.mainDb = catalogDb;
        this.sitesDb = searchDb;
    }

    LiveData<Bundle> getDialogEvent() {
        return dialogEvent;
    }

    private boolean isOfflineMode() {
        Boolean b = (Boolean)offlineMode.getValue();
        return b != null && b.booleanValue();
    }

    public LiveData getMessage() {
        return message;
    }

    LiveData<Void> getImportDone() {
        return importDone;
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getOfflineMode() {
        return offlineMode;
    }

    public LiveData getNoOfflineSites() {
        return noOfflineSites;
    }

    /**
     * Builds sitesLiveData lazily on the first call, reading the offline preference first so
     * reloadSites picks the right source; later calls return the same object without reloading. In
     * search mode nothing loads here, because results come from searchSites as the search value
     * changes.
     */
    LiveData<List<OnlineSiteFav>> getSiteResults() {
        if (sitesLiveData == null) {
            offlineMode.setValue(prefs.isUseOfflineSites());
            sitesLiveData = new MediatorLiveData();
            sitesLiveData.addSource(siteList, this::applySites);
            if (!isSearchMode()) {
                reloadSites();
            }
        }
        return sitesLiveData;
    }

    /**
     * Runs on the io executor. Already faved entries are skipped: selecting 3 sites of which 1 is
     * faved inserts 2 FavSite rows and the snackbar reports 2, and if all are faved nothing is
     * written and no snackbar appears.
     */
    private void addSitesToFav(final Collection<OnlineSiteFav> sites) {
        List<GenericSite> data = new ArrayList<>(sites.size());

        for (OnlineSiteFav s : sites) {
            if (s.isFaved()) {
                continue;
            }

            GenericSite fav = new FavSite();
            fav.host = s.host;
            fav.name = s.name;
            fav.url = s.url;
            fav.file = s.file;
            data.add(fav);
        }

        if (!data.isEmpty()) {
            // The new rows go into sitesDb's fav table so the shown list can see them, and into
            // mainDb's setDirtyList together with the hasSyncedId14 result for the current sync
            // items.
            sitesDb.favSiteDao().insertSites((List) data);
            boolean hasSync = syncHelper.hasSyncedId14(prefs.getSyncItems());
            mainDb.favSiteDao().setDirtyList(hasSync, (List) data);
            showSnackbar(formatString(R.string.online_sites_snackbar_msg_add_selected_sites_done, data.size()));
        }
    }

    /**
     * Runs on the io executor, hence postValue. The check reads the preference directly rather
     * than the offlineMode value.
     */
    private void clearOfflineSites() {
        File file = new File(getApplication().getCacheDir(), "sites.json");
        file.delete();
        showSnackbar(getString(R.string.msg_clear_offline_sites_done));

        if (prefs.isUseOfflineSites()) {
            sitesLiveData.postValue(null);
            message.postValue(getString(R.string.online_sites_label_msg_no_offline_sites));
            noOfflineSites.postValue(true);
        }
    }

    /**
     * switchMap callback for search mode. A null or blank value clears the results and the message
     * here and returns null, which leaves siteList with no source until a non-blank value arrives.
     */
    private LiveData searchSites(String search) {
        if (search == null || search.trim().length() == 0) {
            sitesLiveData.setValue(null);
            message.setValue(null);
            return null;
        }

        return sitesDb.onlineSiteDao().search(search);
    }

    /**
     * switchMap callback on loaded: false returns null so no query runs while a reload is in
     * progress, and true returns the live query over the whole online-site table.
     */
    private LiveData queryOfflineSites(Boolean b) {
        if (!b) {
            return null;
        }

        return sitesDb.onlineSiteDao().getAll();
    }

    /**
     * Runs on the network executor, so every LiveData update uses postValue. resetSiteCache runs
     * first so the fav copy is current before the new rows appear.
     */
    private void fetchOnlineSites() {
        resetSiteCache();
        SystemClock.sleep(350);

        Context ctx = getApplication();
        List<OnlineSite> sites = new ArrayList<>();
        // Sources are tried in resource order. The first one that returns a non-empty list wins
        // and the loop breaks, so sites holds at most one source's entries.
        String[] apis = ctx.getResources().getStringArray(R.array.site_sources);
        apis = new ArrayList<>(Arrays.asList(apis)).toArray(new String[0]);

        boolean done = false;
        String msg = null;
        for (String api : apis) {
            try {
                NetResponse resp = requestSiteList(api);
                if (resp.isSuccessful()) {
                    List<OnlineSite> list = OnlineSite.getList(resp.getText());
                    if (list != null && !list.isEmpty()) {
                        sites.addAll(list);

                        if (!prefs.isPluginsTest()) {
                            // remove offline sites from the end of the list
                            for (int i = sites.size() - 1; i >= 0 && sites.get(i).isOffline(); i--) {
                                sites.remove(i);
                            }
                        }

                        // done is set even when trimming emptied the list; the table is then
                        // cleared and left empty, and applySites shows the no-sites message.
                        done = true;

                        // 清除所有資料
                        sitesDb.onlineSiteDao().deleteAll();
                        if (!sites.isEmpty()) {
                            sitesDb.onlineSiteDao().insertAll(sites);
                        }

                        // return right away, use the first successful record
                        break;
                    }
                } else {
                    // A failed response records its message and code and moves on to the next
                    // source. A successful response whose list is null or empty moves on without
                    // touching msg, so msg keeps only the last recorded failure.
                    msg = resp.getMessage() + " (" + resp.getCode() + ")";
                }
            } catch (JsonSyntaxException | IOException e) {
                msg = e.toString();
            }
        }

        // loading is cleared on both paths. On failure loaded stays false and the list stays
        // empty; msg can still be null if every source answered with an empty list, and an empty
        // string then fills the message.
        loading.postValue(false);
        if (done) {
            loaded.postValue(true);
        } else {
            message.postValue(formatString(R.string.msg_failed_to_load, msg != null ? msg : ""));
            // This prompt is keyed by offlineSitesFaqEvent, unlike the offline FAQ and download
            // choices, which use downloadOfflineSitesEvent.
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(OnlineSitesFrag.offlineSitesFaqEvent);
            b.setMessage(getString(R.string.online_sites_confirm_msg_show_offline_faq));
            b.setPositiveBtn(R.string.btn_info);
            dialogEvent.postValue(b.build());
        }
    }

    /**
     * Main-thread entry for every load outside search mode. All state is reset synchronously
     * before a worker starts, so observers never see the old message or list alongside the new
     * load.
     */
    private void reloadSites() {
        boolean isOffline = isOfflineMode();

        // 只要透過內部刷新就不再顯示訊息
        sitesLiveData.setValue(null);
        loaded.setValue(false);

        message.setValue(null);
        loading.setValue(true);
        noOfflineSites.setValue(false);

        if (isOffline) {
            NovelApp.ioExecutor().execute(this::loadOfflineFile);
        } else {
            boolean hasNetwork = ToolUtils.isNetworkAvailable(getApplication());
            // With no network nothing is started and loaded stays false, so the screen shows only
            // the no-network message.
            if (!hasNetwork) {
                loading.setValue(false);
                message.setValue(getString(R.string.msg_no_avail_network));
            } else {
                NovelApp.networkExecutor().execute(this::fetchOnlineSites);
            }
        }
    }

    /**
     * Runs on the io executor. A missing file is not an error: the table is still cleared, loaded
     * becomes true, and applySites shows the no-offline-sites message and sets noOfflineSites.
     */
    private void loadOfflineFile() {
        resetSiteCache();
        SystemClock.sleep(350);

        Context ctx = getApplication();
        List<OnlineSite> sites = new ArrayList<>();
        File folder = ctx.getCacheDir();
        File file = new File(folder, "sites.json");
        try {
            if (file.exists()) {
                StringBuilder sb = new StringBuilder();
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                // Lines are joined without separators, and the parser reads the result as one
                // string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                IOUtils.closeReader(reader);
                IOUtils.closeInputStream(fis);

                List<OnlineSite> list = OnlineSite.getList(sb.toString());
                if (list != null && !list.isEmpty()) {
                    sites.addAll(list);
                }
            }

            // 清除所有資料
            sitesDb.onlineSiteDao().deleteAll();

            if (!sites.isEmpty()) {
                sitesDb.onlineSiteDao().insertAll(sites);
            }

            loading.postValue(false);
            loaded.postValue(true);
        } catch (JsonSyntaxException | IOException  e) {
            loading.postValue(false);
            message.postValue(e.toString());
        }
    }

    /**
     * Replaces sitesDb's fav table with the hosts currently faved in mainDb; both loaders call
     * this first.
     */
    private void resetSiteCache() {
        sitesDb.favSiteDao().deleteAllSites();

        List<FavSite> favs = mainDb.favSiteDao().getAllHosts();
        sitesDb.favSiteDao().insertSites(favs);
    }

    /**
     * Observer of siteList; a null list is ignored. When search restriction is on and plugins test
     * mode is off, the first element equal to a probe OnlineSiteFav whose host is "18x" is
     * removed, and List.remove drops only that one match.
     */
    private void applySites(List sites) {
        if (sites == null){
            return;
        }

        if (!sites.isEmpty() && prefs.isSearchRestrict() && !prefs.isPluginsTest()) {
            // 移除 18x 站台
            OnlineSiteFav s = new OnlineSiteFav();
            s.host = "18x";
            sites.remove(s);
        }

        // The message for an empty list depends on the mode: no related sites in search mode, no
        // offline sites plus noOfflineSites in offline mode, and otherwise no sites. A non-empty
        // list clears it.
        if (sites.isEmpty()) {
            if (isSearchMode()) {
                message.setValue(getString(R.string.online_sites_label_msg_no_sites_related));
            } else {
                if (isOfflineMode()) {
                    message.setValue(getString(R.string.online_sites_label_msg_no_offline_sites));
                    noOfflineSites.setValue(true);
                } else {
                    message.setValue(getString(R.string.online_sites_label_msg_no_sites));
                }
            }
        } else {
            message.setValue(null);
        }

        sitesLiveData.setValue(sites);
    }

    private NetResponse requestSiteList(String siteUrl) throws IOException {
        MyRequest req = new MyRequest.Builder().setUrl(PluginsHelper.makerUrl(siteUrl)).build();
        return NetResponse.execute2(req,15);
    }

    /**
     * fname is parsed as a Uri in runImport; a null or blank value shows an error toast and
     * nothing runs.
     */
    void importSites(final String fname) {
        if (fname == null || fname.trim().length() == 0)  {
            showToast(getString(R.string.toast_msg_unexpected_error));
        } else {
            NovelApp.ioExecutor().execute(() -> runImport(fname));
        }
    }

    /**
     * Runs on the io executor. Only a file whose display name ends with ".zip" is opened, and the
     * check is case-sensitive. Inside, only an entry named exactly "sites.json" counts, so an
     * entry in a subfolder does not match.
     */
    private void runImport(String fname) {
        InputStream in = null;

        try {
            File dst;
            String filename = FileUtils.getDisplayName(getApplication(), Uri.parse(fname));
            if (TextUtils.isEmpty(filename) || !filename.endsWith(".zip")) {
                showToast(R.string.msg_fail_to_import_invalid_site_file);
                return;
            }

            Context ctx = getApplication();
            File folder = ctx.getCacheDir();
            dst = new File(folder, "sites.json");
            in = getApplication().getContentResolver().openInputStream(Uri.parse(fname));

            ZipInputStream zin;
            // The input stream is then reassigned to the zip stream, so the finally block closes
            // the zip stream, which wraps the content stream.
            zin = new ZipInputStream(in);
            in = zin;
            ZipEntry entry;
            StringBuilder sb = new StringBuilder(1024);
            boolean sites_found = false;

            while ((entry = zin.getNextEntry()) != null) {
                try {
                    String name = entry.getName();
                    // Each matching entry overwrites the cache file, so if several entries match,
                    // the last one wins.
                    if (name.equals("sites.json")) {
                        sb.setLength(0);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zin));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        Writer writer = new FileWriter(dst);
                        writer.write(sb.toString());
                        writer.flush();
                        IOUtils.closeWriter(writer);

                        sites_found = true;
                    }
                } finally {
                    // closeEntry in finally lets getNextEntry move on cleanly even when writing an
                    // entry throws.
                    zin.closeEntry();
                }
            }

            if (!sites_found) {
                showToast(R.string.msg_fail_to_import_invalid_site_file);
                return;
            }

            // Posting null only signals completion; the list is not reloaded here.
            importDone.postValue(null);
        } catch (IOException e) {
            showToast(formatString(R.string.msg_failed_to_import, e.toString()));
        } finally {
            IOUtils.closeInputStream(in);
        }

    }

    void onRefresh() {
        // re-read offline mode from prefs before reloading
        offlineMode.setValue(prefs.isUseOfflineSites());
        reloadSites();
    }

    /**
     * Offers download, feedback and cancel under the downloadOfflineSitesEvent key. It uses
     * setValue, so it must be called on the main thread.
     */
    void showOfflineFaq() {
        ConfirmDialog.Builder b = new ConfirmDialog.Builder(OnlineSitesFrag.downloadOfflineSitesEvent);
        b.setMessage(getString(R.string.msg_offline_faq));
        b.setPositiveBtn(R.string.btn_download);
        b.setNeutralBtn(R.string.btn_feedback);
        b.setNegativeBtn(R.string.btn_cancel);
        dialogEvent.setValue(b.build());
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Search mode clears loading at once, since no background load runs and the search value
        // drives the list; messageVisible then follows only message.
        if (isSearchMode()) {
            siteList = Transformations.switchMap(
                    getSelectedHostLiveData(),
                    this::searchSites
            );
            noOfflineSites.setValue(false);
            loading.setValue(false);
        } else {
            siteList = Transformations.switchMap(loaded, this::queryOfflineSites);
            noOfflineSites.setValue(false);
            // Outside search mode, loading also feeds messageVisible. Turning loading on hides the
            // message, while turning it off leaves visibility to the next message change.
            messageVisible.addSource(loading, this::onLoadingChanged);
        }

        messageVisible.addSource(message, this::onMessageChanged);
    }

    private void onLoadingChanged(Boolean b) {
        if (b) {
            messageVisible.setValue(false);
        }
    }

    /**
     * Any non-null message, even an empty string, makes the warning visible.
     */
    private void onMessageChanged(String s) {
        messageVisible.setValue(s != null);
    }

    public LiveData getMessageVisible() {
        return messageVisible;
    }

    /**
     * The selection is read and cleared on the calling thread; the io worker then adds only the
     * sites that are not already faved.
     */
    void addSelected() {
        final Collection<OnlineSiteFav> data = getSelectedItems();
        clearSelection();
        NovelApp.ioExecutor().execute(()-> addSitesToFav(data));
    }

    void clearOfflineAsync() {
        NovelApp.ioExecutor().execute(this::clearOfflineSites);
    }

    /**
     * items become the choices of a ChoiceDialog, sent under the same downloadOfflineSitesEvent
     * key as the offline FAQ dialog.
     */
    void showOfflineDownloadOptions(final String[] items) {
        sendDialogBundle(new ChoiceDialog.Builder(OnlineSitesFrag.downloadOfflineSitesEvent, items).build());
    }
}
