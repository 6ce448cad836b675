/*
 * Keeps a list of sites in sync with a site list that comes either from network sources or from a
 * sites.json file in the app cache, and shows it through a MediatorLiveData. Loading runs on the
 * network executor: refreshSites picks the source, parses the JSON, compares it by host with the
 * rows in the online-site DAO, deletes stale rows and inserts changed ones. Room's LiveData then
 * sends the new rows through showSiteList, which also sets the empty, message and refresh flags.
 * Zip imports, favorites and cache clearing run on the background executor, and UI updates are
 * handed to the IO executor. onLoad sets the DAOs and allSites, and getSites or getSearchSites2
 * creates sitesLiveData, so both must run before any load starts.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.FavSiteDao;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.data.OnlineSiteDao;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class OnlineSitesViewModel extends BaseSitesViewModel<OnlineSiteFav> {
	
	/**
	 * Copy of the offline-sites preference, read again in onLoad and in reloadOfflineSites.
	 */
	public final ObservableBoolean hasOfflineSites=new ObservableBoolean(false);
    private final FileChooseEvent fileChooseEvent=new FileChooseEvent();
    private final SingleLiveEvent<Void> refreshEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> clearOfflineEvent=new SingleLiveEvent<>();
    private final ConfirmResultEvent confirmEvent =new ConfirmResultEvent();
    private final SingleLiveEvent<String> urlEvent =new SingleLiveEvent<>();
    private final SingleLiveEvent<Integer> loadStateEvent=new SingleLiveEvent<>();
    private OnlineSiteDao onlineSiteDao;
    private FavSiteDao favSiteDao;
    private LiveData<List<OnlineSiteFav>> allSites;
    private final PermissionEvent permissionEvent=new PermissionEvent();
	/**
	 * sitesLoaded becomes true after a network fetch finishes its DAO comparison, and loading
	 * covers the span from a search-triggered fetch until showSiteList or showErrorAndReset clears
	 * it; requestSearch checks both.
	 */
	private AtomicBoolean sitesLoaded = new AtomicBoolean(false);
	private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicBoolean promptShown = new AtomicBoolean(false);
    /**
     * Stays false unless the launching arguments carry the search-sites extra; it changes which
     * empty-list hint showSiteList picks and whether items are tagged with the query.
     */
    private boolean searchMode2; // show site list as search mode

    public OnlineSitesViewModel (Context context, Bundle args) {
		super(context, args);
        if (args!=null) {
            searchMode2 =args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH_SITES");
        }
	}

    public ConfirmResultEvent getConfirmEvent() {
        return confirmEvent;
    }

    @Override
	public void onOptionsResult(OptionsResultEvent.Result result) {
		// For 1011, option 0 runs the inherited search and any other option fires refreshEvent;
		// for 1012, the selected index picks the URL that is posted on urlEvent.
		switch (result.requestCode) {
            case 1011:
                if (result.selectedOption==0) {
                    search(true, false);
                } else {
                    refreshEvent.call();
                }
                break;
            case 1012:
                String[] urls =new String[]{"https://app.box.com/s/example-offline-sites"};
                urlEvent.setValue(urls[result.selectedOption]);
                break;
            default:
                super.onOptionsResult(result);
                break;
        }
	}
	
	@Override
	public void showOptionsDialog(int requestCode) {
		switch (requestCode) {
            case 1011:
                // Only request 1011 gets a dialog built from the search options array here; every
                // other code goes to the base class.
                optionDialog.setValue( new OptionDialogEvent(getStringArray2(R.array.search_options), requestCode));
                break;
            default:
                super.showOptionsDialog(requestCode);
                break;
		}
	}

	/**
	 * startSiteLoad writes to sitesLiveData, so getSites or getSearchSites2 must already have
	 * created it.
	 */
	public void reloadOfflineSites() {
        hasOfflineSites.set(PrefsUtils.isUseOfflineSites(getContext()));
	    startSiteLoad();
    }

	/**
	 * Copies host, name, url and file from each selected site that is not yet a favorite; the
	 * snackbar count covers only those copies, and action mode ends even when none were added.
	 */
	public void addSelectedSites() {
		Collection<OnlineSiteFav> sites=getSelectedValues();
		List<GenericSite> items=new ArrayList<>(sites.size());
		FavSite site;
		for (OnlineSiteFav s:sites) {
			if (s.isFaved()) {
				continue;
			}
			
			site=new FavSite();
			site.host=s.host;
			site.name=s.name;
			site.url=s.url;
			site.file=s.file;
			items.add(site);
		}
		
		if (!items.isEmpty()) {
			NovelApp.getBackgroundExecutor().execute(() -> saveFavoriteSites(items));
			
			showSnackbar(getString(R.string.msg_add_selected_sites_done, items.size()));
		}
		suspendActionMode();
				
	}

	public void requestClearOffline() {
        NovelApp.getBackgroundExecutor().execute(this::clearOfflineCache);
    }

	public void onPermissionDenied() {
		showMessage(getString(R.string.msg_permission_not_fullfilled));
	}

	/**
	 * Skips the dialog and acts as though option 0 of request 1011 was picked, which runs
	 * search(true, false).
	 */
	public void showOptions() {
        onOptionsResult(new OptionsResultEvent.Result(1011, 0));
	}

	/**
	 * Built once. In search mode the list follows DAO searches switched on the query; otherwise it
	 * follows the busy flag, because selectFavorites returns allSites only while busy is true, and
	 * switchMap detaches its source when the function returns null. A non-zero row count from
	 * dataChanges schedules a refresh, and outside search mode a load starts at once.
	 */
	public LiveData<List<OnlineSiteFav>> getSites() {
		if (sitesLiveData==null) {
			sitesLiveData=new MediatorLiveData<>();
			if (isSearchMode()) {
				sitesLiveData.addSource(Transformations.switchMap(getSearchQuery(), this::searchSites) , this::showSiteList);
			} else {
				sitesLiveData.addSource(Transformations.switchMap(getBusy(), this::selectFavorites) , this::showSiteList);
			}
			
			sitesLiveData.addSource(dataChanges, this::reloadIfUpdated);
			
			if (!isSearchMode()) {
                startSiteLoad();
			}
			
		}
		return sitesLiveData;
	}

    public void markPromptShown() {
        promptShown.set(true);
    }

    public SingleLiveEvent<Void> getClearOfflineEvent() {
        return clearOfflineEvent;
    }

    public LiveData<FileChooseEvent.Result> getFileChooseEvent() {
        return fileChooseEvent;
    }
	
	public SingleLiveEvent<Integer> getLoadStateEvent() {
		return loadStateEvent;
	}

    public SingleLiveEvent<String> getUrlEvent() {
        return urlEvent;
    }
 
	@Override
	public void onLoad() {
		super.onLoad();
		hasOfflineSites.set(PrefsUtils.isUseOfflineSites(getContext()));
		// Both DAOs and allSites are set only here, and every load, search and diff below depends
		// on them.
		favSiteDao=MyDatabase.getInstance(getContext()).favSiteDao();
		onlineSiteDao=MyDatabase.getInstance(getContext()).onlineSiteDao();
		allSites=onlineSiteDao.getAllLiveData();
	}

	public PermissionEvent getPermissionEvent() {
		return permissionEvent;
	}

    private LiveData selectFavorites(Boolean busy) {
        return  busy ? allSites:null;
    }
	
	private void reloadIfUpdated(Integer rows) {
		// A null or zero row count means nothing changed, so no refresh is scheduled.
		if (rows!=null && rows!=0) {
			scheduleRefresh();
		}
	}

    private LiveData searchSites(String query) {
		// A blank query shows the empty state and returns null, so switchMap drops the previous
		// search source.
		if (query==null || query.trim().length()==0) {
			showSiteList(null);
			return null;
		}

		return onlineSiteDao.searchLive(query);
	}

    /**
     * Uses the same sitesLiveData field as getSites, so whichever of the two runs first builds the
     * mediator and the other returns it unchanged. This variant starts with an empty list and the
     * FAQ hint, and it does not start a load.
     */
    public LiveData<List<OnlineSiteFav>> getSearchSites2() {
        if (sitesLiveData==null) {
            sitesLiveData=new MediatorLiveData<>();
            sitesLiveData.addSource(Transformations.switchMap(getSearchQuery(), this::searchOrShowAll) , this::showSiteList);
            sitesLiveData.addSource(dataChanges, this::reloadIfUpdatedSearch);
            empty.set(true);
            message.set(getString(R.string.msg_searchsite_faq_hint));
        }
        return sitesLiveData;
    }

    public SingleLiveEvent<Void> getRefreshEvent() {
        return refreshEvent;
    }

    public void requestSearch(String query, boolean userAction) {
        // While a fetch is running and no list has loaded yet, the request is dropped; only user
        // actions get the "searching" message.
        if (loading.get() && !sitesLoaded.get()) {
            if (userAction) {
                showMessage(getString(R.string.msg_searching));
            }
            return;
        }

        if (sitesLoaded.get()) {
            performSearch(query, userAction);
        } else {
            // Before the list has loaded, only a user action fetches it. loading is set before the
            // fetch is queued, so repeat requests hit the check above, and the query is posted
            // once the fetch completes.
            if (!userAction) {
                return;
            }
            // site list must be loaded before searching
            loading.set(true);
            showLoadingState();
            NovelApp.getNetworkExecutor().execute(() -> loadSitesFromSearch(query));
        }
    }

    private LiveData searchOrShowAll(String query) {
        if (query==null || query.trim().length()==0) {
            showSiteList(null);
            return null;
        }
        // "#showall", in any letter case, returns the whole table instead of running a search.
        if (query.equalsIgnoreCase("#showall")) {
            return allSites;
        }
        return onlineSiteDao.searchLive(query);
    }

    private void reloadIfUpdatedSearch(Integer rows) {
        if (rows!=null && rows!=0) {
            scheduleRefresh();
        }
    }

    private void loadSitesFromSearch(String query) {
        fetchSitesFromNetwork(query, true);
    }

	private void importSitesFromUri(String uri) {
		importSitesFile(uri);
	}

	private void showFavorites() {
        showSiteList(allSites.getValue());
	}

	private void refreshSites() {
		// Waits 350 ms on the network thread, then the offline-sites preference picks the cache
		// file or the network as the source.
		SystemClock.sleep(350);

		if (PrefsUtils.isUseOfflineSites(getContext())) {
            syncOfflineSites();
        } else {
            fetchSitesFromNetwork(null, false);
        }
	}

	private void showFavoritesAfterSync() {
        showSiteList(allSites.getValue());
	}

	private void clearOfflineSitesDone() {
		showSnackbar(getString(R.string.msg_clear_offline_sites_done));
        // The list is reset only if offline mode is still on; otherwise the rows already shown
        // stay.
        if (PrefsUtils.isUseOfflineSites(getContext())) {
            sitesLiveData.setValue(null);
            message.set(getContext().getString(R.string.msg_no_offline_sites));
            empty.set(true);
            loadStateEvent.setValue(0);
        }
	}

    /**
     * Clears the list and shows the spinner on the calling thread before refreshSites is queued on
     * the network executor.
     */
    private void startSiteLoad() {
        sitesLiveData.setValue(null);
        showLoadingState();
        NovelApp.getNetworkExecutor().execute(this::refreshSites);
    }

    private void fetchSitesFromNetwork(String query, boolean search) {
        final Context context =getContext();
        List<OnlineSite> parsed;
        List<OnlineSite> sites=new ArrayList<>();
        boolean sitesChanged =false;

        if (!ToolUtils.isNetworkAvailable(context)) {
            postError(context.getString(R.string.msg_no_avail_network));
            return;
        }

        NetResponse netResp;
        String value = null;

        // The big5 resource flag sets the order of the two sources: if true, index 0 is tried
        // first and index 1 second; if false, the order is reversed. The first request gets 10 as
        // fetch's second argument and the fallback gets 30.
        boolean big5= context.getResources().getBoolean(R.bool.big5);
        String[] sites2=context.getResources().getStringArray(R.array.site_sources);
        // true while the primary source is being requested
        boolean primary=true;
        String url=big5 ? sites2[0]:sites2[1];

        try {
            try {
                MyRequest req=new MyRequest.Builder().setUrl(url).build();
                netResp =NetResponse.fetch(req, 10);
                if (!netResp.isSuccessful()) {
                    primary=false;
                    url=big5 ? sites2[1]:sites2[0];
                    req=new MyRequest.Builder().setUrl(url).build();
                    netResp =NetResponse.fetch(req, 30);
                }

                if (!netResp.isSuccessful()) {
                    String error=context.getString(R.string.msg_failed_to_load, netResp.getReason() + " (" + netResp.getCode() + ")");
                    postError(error);
                    loadStateEvent.postValue(1);
                    return;
                }

                value = netResp.getBody();

            } catch (Exception e) {

                // fall back to the secondary source
                if (primary) {
                    url = big5 ? sites2[1] : sites2[0];
                    MyRequest req2 = new MyRequest.Builder().setUrl(url).build();
                    netResp = NetResponse.fetch(req2, 30);

                    if (!netResp.isSuccessful()) {
                        String error = context.getString(R.string.msg_failed_to_load, netResp.getReason() + " (" + netResp.getCode() + ")");
                        postError(error);
                        loadStateEvent.postValue(1);
                        return;
                    }

                    value = netResp.getBody();
                }
            }

            // A null body is reported as a failure. A body that parses to null or an empty list
            // leaves sites empty, and the comparison below then deletes every stored host.
            if (value == null) {
                String error = context.getString(R.string.msg_failed_to_load, "");
                postError(error);
                loadStateEvent.postValue(1);
                return;
            } else {
                parsed = OnlineSite.getList(value);
                if (parsed != null && !parsed.isEmpty()) {
                    sites.addAll(parsed);
                }
            }

            // Unless the plugins-test preference is on, only the trailing run of offline entries
            // is removed. For [A, offline B, C, offline D, offline E], D and E are dropped and B
            // stays, because the loop stops at C.
            if (!PrefsHelper.getInstance(context).pluginsTest()) {
                // drop the offline sites at the end of the list
                for (int i = sites.size() - 1; i >= 0; i--) {
                    OnlineSite site = sites.get(i);
                    if (site.isOffline()) {
                        sites.remove(i);
                    } else {
                        break;
                    }
                }
            }

            // Old rows are keyed by host. A new item whose host maps to an old row with equal
            // contents is removed from the map and skipped; every other item is queued for insert.
            // Hosts left in the map are deleted. Example: old {a, b, c}, new {a unchanged, b
            // changed, d} gives deletes {b, c} and inserts {b, d}, so a changed host is deleted
            // and then inserted again.
            List<OnlineSiteFav> oldSites = onlineSiteDao.getAll();
            List<OnlineSite> updated = new ArrayList<>();
            // mapping of old sites
            Map<String, OnlineSite> oldSitesMap = new HashMap<>();
            OnlineSite test;

            if (oldSites != null) {
                for (OnlineSite os : oldSites) {
                    oldSitesMap.put(os.host, os);
                }
            }

            for (OnlineSite item : sites) {
                test = oldSitesMap.get(item.host);
                if (test != null && item.areContentsTheSame(test)) {
                    oldSitesMap.remove(item.host);
                    continue;
                }

                updated.add(item);
            }


            if (!oldSitesMap.isEmpty() || !updated.isEmpty()) {
                if (!oldSitesMap.isEmpty()) {
                    Set<String> hosts = oldSitesMap.keySet();
                    int size = hosts.size();
                    String[] array = new String[size];
                    onlineSiteDao.deleteByHosts(hosts.toArray(array));
                }

                if (!updated.isEmpty()) {
                    onlineSiteDao.insertAll(updated);
                }

                sitesChanged = true;
            }

            // Set even when no rows changed, so later requestSearch calls search at once instead
            // of fetching.
            sitesLoaded.set(true);

            // A search-triggered fetch posts its query again to rerun the search. Otherwise, when
            // nothing changed, the DAO's LiveData emits nothing, so showFavorites pushes allSites'
            // current value by hand.
            if (search) {
                postSearchQuery(query);
            } else {
                if (!sitesChanged) {
                    // changes will trigger the refresh already
                    NovelApp.getIoExecutor().execute(this::showFavorites);
                }
                postBusy();
            }

        } catch (IOException e) {
            // Search fetches report an IOException with the search-failure text and leave
            // loadStateEvent unset; normal loads post 1 on it.
            if (search) {
                postError(context.getString(R.string.msg_fail_to_search) + "\n" + e.toString());
            } else {
                postError(context.getString(R.string.msg_failed_to_load, e.toString()));
                loadStateEvent.postValue(1);
            }
        }
    }

	/**
	 * Reads the cached sites.json line by line, joining the lines with no separators. A missing,
	 * empty, unreadable or malformed file gives an empty list, which posts the no-offline-sites
	 * error and 0 on loadStateEvent before the DAO is touched, so stored rows stay. The comparison
	 * matches the network path, but offline entries are not stripped and sitesLoaded is not set.
	 */
	private void syncOfflineSites() {
		final Context context =getContext();
		List<OnlineSite> parsed;
		List<OnlineSite> sites=new ArrayList<>();
		boolean sitesChanged =false;
		
		File root=context.getCacheDir();
		File file=new File(root, "sites.json");
		
		try {
            String value = null;
            if (file.exists()) {
                StringBuilder sb = new StringBuilder();
                String line;
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                IOUtils.closeReader(br);
                IOUtils.closeQuietly(fis);
                value= sb.toString();
            }

            if (!TextUtils.isEmpty(value)) {
                parsed = OnlineSite.getList(value);
                if (parsed != null && !parsed.isEmpty()) {
                    sites.addAll(parsed);
                }
            }
        } catch (JsonSyntaxException | IOException e) {
            // an unreadable cache counts as no offline sites
        }

        if (sites.isEmpty()) {
		    String error=context.getString(R.string.msg_no_offline_sites);
            postError(error);
            loadStateEvent.postValue(0);
            return;
        }


		List<OnlineSiteFav> oldSites =onlineSiteDao.getAll();
		List<OnlineSite> updated2=new ArrayList<>();
		// mapping of old sites
		Map<String,OnlineSite> oldSitesMap2=new HashMap<>();
		OnlineSite test;
		
		if (oldSites!=null) {
			for(OnlineSite os: oldSites) {
				oldSitesMap2.put(os.host, os);
			}
		}
		
		for (OnlineSite item : sites) {
			test= oldSitesMap2.get(item.host);
			if (test!=null && item.areContentsTheSame(test)) {
				oldSitesMap2.remove(item.host);
				continue;
			}
			
			updated2.add(item);
		}
		
		if (!oldSitesMap2.isEmpty() || !updated2.isEmpty()) {
			if (!oldSitesMap2.isEmpty()) {
				Set<String> hosts=oldSitesMap2.keySet();
				int size=hosts.size();
				String[] array=new String[size];
				onlineSiteDao.deleteByHosts(hosts.toArray(array));
			}
			
			if (!updated2.isEmpty()) {
				onlineSiteDao.insertAll(updated2);
			}
			
			sitesChanged=true;
		}
		
		// When no rows changed, Room emits nothing, so the current rows are pushed by hand.
		if (!sitesChanged) {
			// changes will trigger the refresh already			
			NovelApp.getIoExecutor().execute(this::showFavoritesAfterSync);
		}
		postBusy();
	}

	/**
	 * Called from worker threads; showErrorAndReset runs on the IO executor and clears loading,
	 * the spinner and the list.
	 */
	private void postError(String error) {
		NovelApp.getIoExecutor().execute(() -> showErrorAndReset(error));
	}
	
	private void showErrorAndReset(String error) {
		loading.set(false);
        hideProgress();
		message.set(error);
		empty.set(true);
		sitesLiveData.setValue(null);
	}

	/**
	 * Clears loading and the spinner for every outcome. A non-empty list in either search mode has
	 * the current query written onto each item before it is published.
	 */
	private void showSiteList(List<OnlineSiteFav> sites) {
		loading.set(false);
		hideProgress();

		if (sites !=null && !sites.isEmpty()) {
			// attach the search query
			if (isSearchMode() || searchMode2) {
				String query=getSearchQuery().getValue();
				for (OnlineSiteFav item : sites) {
					item.query = query;
				}
			}

			// When the categories limit is on and plugins test is off, one entry equal to a new
			// OnlineSiteFav with host "18x" is removed; which entry matches depends on
			// OnlineSiteFav.equals. This runs before the empty flag is computed, so a list that
			// becomes empty shows as empty.
			if (PrefsHelper.getInstance(getContext()).categoriesLimit() && !PrefsHelper.getInstance(getContext()).pluginsTest()) {
				OnlineSiteFav fav=new OnlineSiteFav();
				fav.host="18x";
				sites.remove(fav);
			}
		}
		
		empty.set(sites ==null || sites.isEmpty());
		
		// An empty list in search mode with a blank query shows the FAQ hint for searchMode2 and
		// no message otherwise; with a query it shows "no related sites". An empty list outside
		// search shows "no sites". A null list shows the hint only in searchMode2.
		if (sites !=null && sites.isEmpty()) {
			if (isSearchMode()|| searchMode2) {
				if (TextUtils.isEmpty(getSearchQuery().getValue())) {
					if (searchMode2) {
                        message.set(getString(R.string.msg_searchsite_faq_hint));
                    } else {
                        message.set(null);
                    }
				} else {
					message.set(getString(R.string.msg_no_sites_related));
				}
			} else {
				message.set(getString(R.string.msg_no_sites));
			}
		} else if (searchMode2 && (sites==null || sites.isEmpty())) {
            message.set(getString(R.string.msg_searchsite_faq_hint));
        } else {
			message.set(null);
		}

		sitesLiveData.setValue(sites);

		// A null or empty list ends any running action mode, because nothing is left to select.
		if (sites ==null || sites.isEmpty()) {
			suspendActionMode();
		}
	}

    private void showLoadingState() {
        empty.set(false);
        message.set(null);
        refreshing.set(true);
    }

    private void hideProgress() {
        refreshing.set(false);
    }

	/**
	 * For a content URI, the resolved path is used only to check the ".zip" suffix; the stream is
	 * opened from the URI through the ContentResolver, otherwise through FileObj.
	 */
	private void importSitesFile(String file) {
		String path;
		BufferedReader br=null;
		InputStream is=null;
		FileWriter fw=null;
		
		try {
			if (FileUtils.isContentUri(file)) {
				path = FileUtils.getFilePath(getContext(), Uri.parse(file));
			} else {
				path = file;
			}
			
			if (!TextUtils.isEmpty(path) && path.endsWith(".zip")) {
				File root=getContext().getCacheDir();
				File sites= new File(root, "sites.json");
				
				if (FileUtils.isContentUri(file)) {
					is = getContext().getContentResolver().openInputStream(Uri.parse(file));
				} else {
					FileObj fo = new FileObj(getContext(), path);
					is= fo.getInputStream();
				}
				
				ZipInputStream zis=new ZipInputStream(is);
				ZipEntry ze;
				StringBuilder sb=new StringBuilder(1024);
				boolean silent=false;
				String line;
				
				// Every entry is scanned. Each one named exactly "sites.json" overwrites the cache
				// file with its lines joined without separators, so if there are several, the last
				// one wins. closeEntry in finally runs even when reading fails.
				while ((ze = zis.getNextEntry()) != null) {
					try {
						if (ze.getName().equals("sites.json")) {
							sb.setLength(0);
							br=new BufferedReader(new InputStreamReader(zis));
							
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							
							fw=new FileWriter(sites);
							fw.write(sb.toString());
							fw.flush();
							IOUtils.closeWriter(fw);
							silent = true;
						}
					} finally {
						zis.closeEntry();
					}
				}
				
				// silent means a sites.json entry was written. If offline mode is already on, a
				// reload starts; otherwise only the preference is switched on.
				if (!silent) {
					String text1=getString(R.string.msg_fail_to_import_invalid_site_file);
					postMessage(text1);

				} else {
                    if (PrefsUtils.isUseOfflineSites(getContext())) {
                        NovelApp.getIoExecutor().execute(this::startSiteLoad);
                    } else {
                        PrefsUtils.setUseOfflineSites(getContext(), true);
                    }

				}
				
			} else {
				String text1=getString(R.string.msg_fail_to_import_invalid_site_file);
				postMessage(text1);
			}
			
		} catch (IOException e) {
			String text1=getString(R.string.msg_failed_to_import, e.toString());
			postMessage(text1);
		} finally {
            // Only the outer input stream is closed here.
            IOUtils.closeQuietly(is);
        }

	}

    private void saveFavoriteSites(List<GenericSite> items) {
    	favSiteDao.insertSites(getContext(), true, items);
    }

    private void clearOfflineCache() {
        final Context context =getContext();
        File root=context.getCacheDir();
        // The file's delete result is ignored; site rows already in the database are left as they
        // are.
        File f=new File(root, "sites.json");
        f.delete();

        NovelApp.getIoExecutor().execute(this::clearOfflineSitesDone);
    }

    public boolean onConfirmResult(ConfirmResultEvent.Result result) {
        // A null result counts as handled.
        if (result==null) {
            return true;
        }
        switch (result.requestCode) {
            // For 13018, dismissing runs the search and confirming turns offline mode off. For
            // 13019, dismissing fires clearOfflineEvent and confirming opens the download options
            // under request 1012, which onOptionsResult turns into a URL. Unknown codes return
            // false so the caller can handle them.
            case 13018:
                if (result.dismissed) {
                    search(true, false);
                } else if (result.confirmed) {
                    PrefsUtils.setUseOfflineSites(getContext(), false);
                }
                return true;
            case 13019:
                if (result.dismissed) {
                    clearOfflineEvent.call();
                } else if (result.confirmed) {
                    optionDialog.setValue(new OptionDialogEvent(getStringArray2(R.array.offline_sites_dl_options), 1012));
                }
                return true;
            default:
                return false;
        }
    }

    public boolean isPromptShown() {
        return promptShown.get();
    }

    public void onFileChosen(int resultCode, Intent data) {
        final Uri uri;
        final DocumentFile file;

        // Only RESULT_OK is handled; any other result code ignores the pick.
        switch (resultCode) {
            case Activity.RESULT_OK:
                uri=data.getData();
                file = DocumentFile.fromSingleUri(getContext(), uri);
                importSites(file.getUri().toString());
                break;
        }
    }

    public void importSites(String uri) {
        // A null or blank URI shows the unexpected-error message instead of starting an import.
        if (uri==null || uri.trim().length()==0) {
            showMessage(getString(R.string.toast_msg_unexpected_error));
            return;
        }
        NovelApp.getBackgroundExecutor().execute(() -> importSitesFromUri(uri));
    }
}
