/*
 * Holds the header data of the bookmarks screen, read from the launching intent. The title is the
 * novel name, with an unknown label as fallback, and the site name is resolved from the host
 * through PluginsHelper. It also records when reading began, so callers can check whether a minute
 * has passed since then.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class BookmarksActVM extends BaseViewModel {

    private final MutableLiveData title = new MutableLiveData();
    private final MutableLiveData siteName = new MutableLiveData();
    /**
     * -1 means no begin time has been recorded yet.
     */
    private long beginTime = -1;
    private boolean fromActivity;

    public BookmarksActVM(@NonNull Application application, Intent intent) {
        super(application);

        String host = intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_SITE");
        String novelName = intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME");
        fromActivity = intent.getBooleanExtra("tw.mivetra.easyreader.args.EXTRA_FROM_ACTIVITY", false);

        // A null, empty or blank name shows the unknown label instead.
        if (novelName == null || novelName.trim().length() == 0) {
            title.setValue(getString(R.string.label_unknown));
        } else {
            title.setValue(novelName);
        }

        siteName.setValue(PluginsHelper.getInstance(getApplication()).getNovelSiteName(host, false));
    }

    public boolean isFromActivity() {
        return fromActivity;
    }

    LiveData getSiteName() {
        return siteName;
    }

    LiveData getTitle() {
        return title;
    }

    void recordBeginTime(long time) {
        // Only the first call sets the time, and later calls are ignored. The time is also stored
        // in the saved state under the begin-to-read key.
        if (beginTime < 0) {
            beginTime = time;
            getSavedStateHandle().set("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL", time);
        }
    }

    boolean isMinuteElapsed(long time) {
        // With beginTime 10000, a time of 70000 gives a difference of 60000, exactly one minute,
        // so the result is true.
        return (time - beginTime) >= DateUtils.MINUTE_IN_MILLIS;
    }
}
