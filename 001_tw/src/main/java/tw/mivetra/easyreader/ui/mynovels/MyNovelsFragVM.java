/*
 * Keeps the selected page of the novels pager and the dirty-favourites count the tab badge
 * observes. The page comes from the saved-state argument, else from the last page stored in prefs,
 * with -1 meaning unset.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;

public class MyNovelsFragVM extends BaseViewModel {

	private LiveData<Integer> favoritesList;
	private final PrefsHelper prefs;
	private final MyDatabase database;
	private int pageIndex = -1;

	public MyNovelsFragVM(Application app, MyDatabase database, PrefsHelper prefs) {
		super(app);
		this.database = database;
		this.prefs = prefs;
	}


	@Override
	protected void onInit() {
		super.onInit();
		favoritesList = database.favoriteDao().observeDirty();
		SavedStateHandle ss = getSavedStateHandle();
		if (ss.contains("ARGUMENT_MY_NOVELS_IDX")) {
			pageIndex = ss.get("ARGUMENT_MY_NOVELS_IDX");
		}
		// -1 counts as no argument, so both a missing key and an explicit -1 fall back to prefs.
		if (pageIndex == -1) {
			pageIndex = prefs.getMyNovelsPrevSelected();
		}
	}

	void setPageIndex(int idx) {
		pageIndex = idx;
		// Also written to saved state so a recreated view model starts on this page instead of the
		// pref.
		getSavedStateHandle().set("ARGUMENT_MY_NOVELS_IDX", idx);
	}

	LiveData<Integer> getFavoritesList() {
		return favoritesList;
	}

	int getPageIndex() {
		return pageIndex;
	}

}
