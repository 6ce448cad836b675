/*
 * Derives the bookmark screen's title and subtitle once, from the launch intent, at construction.
 * The title falls back to the unknown label when it is missing or blank. The subtitle is the site
 * name looked up through PluginsHelper. The from-activity flag is kept for the activity's
 * animation choices.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class BookmarksActivityViewModel extends BaseViewModel {

    private final MutableLiveData<String> titleData = new MutableLiveData<>();
    private final MutableLiveData<String> siteNameData = new MutableLiveData<>();
    private boolean fromActivity;

    public BookmarksActivityViewModel(Context ctx, Intent intent) {
        // The base class gets the application context, not the activity passed in.
        super((android.app.Application) ctx.getApplicationContext());
        final String site = intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE");
        String title = intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME");
        fromActivity = intent.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", false);
        // Example: a title of "   " trims to length 0 and becomes label_unknown.
        if (title == null || title.trim().length() == 0) {
            title = getString(R.string.label_unknown);
        }
        // setValue must run on the main thread, so this constructor must be called there.
        titleData.setValue(title);
        PluginsHelper plugin = PluginsHelper.getInstance(getContext());
        // When the site extra is missing, site is null and is passed to the lookup unchanged.
        String siteName = plugin.getNovelSiteName(site);
        siteNameData.setValue(siteName);
    }

    public boolean isFromActivity() {
        return fromActivity;
    }

    public LiveData<String> getSubtitle() {
        return siteNameData;
    }

    public LiveData<String> getTitle() {
        return titleData;
    }
}
