/*
 * Shows a whole local text file in one view with no page split, loading it through the view
 * model's loadContentAsync. The novel name is kept for the title and for speech. The reading
 * session is timed across recreation, and on stop the count of books read may be raised. Scroll
 * progress is kept in a single read log per file, keyed by the file path as both file and chapter,
 * and written on a background executor.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * for reading local txt file content
 */
public class TxtNovelFrag extends BaseTxtNovelFrag {

    private String novelName; // for TTS
    private TxtNovelActivity activity;
    /**
     * Start of the reading session in milliseconds; -1 until onCreate sets it fresh or restores it
     * from saved state, so recreation does not restart the timer.
     */
    private long beginReadTime = -1;
    private boolean isDeepLink; // opened via deep link

    public TxtNovelFrag() {
    }

    /**
     * False whenever the bookshelf-style setting is on; otherwise true once a minute has passed,
     * so 59,000 ms gives false and 60,000 ms gives true.
     */
    private boolean shouldSyncPrefs(long now) {
        if (PrefsHelper.getInstance(getContext()).isAdsBookshelfStyleZero()) {
            return false;
        }

        // count the novel if reading at least 1 minute
        return (now - beginReadTime) >= DateUtils.MINUTE_IN_MILLIS;
    }

    @Override
    protected boolean handleBottomReached() {
        // nothing to do if destroyed or no content yet
        if (isDestroyed() || !getViewModel().hasContent()) {
            return true;
        }

        // only when not opened via a deep link
        if (!isDeepLink) {
            clearSearch();
        }

        // Reports true in every case, whether or not content exists.
        return true;
    }

    @Override
    protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        // Only these three actions are handled here; any other action goes straight to the
        // superclass.
        if (cmd.action == R.id.nav_menu_auto_scroll
                || cmd.action == R.id.nav_menu_stop_auto_scroll
                || cmd.action == R.id.nav_menu_refresh) {

            if (cmd.action == R.id.nav_menu_auto_scroll) {
                // auto-scroll
                if (contentLoaded) {
                    startAutoScroll(true);
                } else {
                    stopAutoScroll(true);
                }
                return;
            }

            if (cmd.action == R.id.nav_menu_stop_auto_scroll) {
                stopAutoScroll(true);
                return;
            }

            if (cmd.action == R.id.nav_menu_refresh) {
                reloadContent();
                return;
            }
        }

        super.onNovelBusCmd(cmd);
    }

    /* save the current reading position
     * @param y     the scroll y position in the html
     * @param tl    the target line number
     */
    @Override protected void saveReadLog(int y, int tl, int sp) {
        // Floored share of the maximum scroll, clamped to 0..100 as in the paged reader: y=300
        // with a maximum of 1200 gives 25.
        int pct = (int) Math.floor( y * 100.0f / getMaxScrollY());

        if (pct > 100) {
            pct = 100;
        } else if (pct < 0) {
            pct = 0;
        }

        LocalReadLog rl = getViewModel().getContent().lrl;

        if (rl == null) {
            // With no log yet, being at the top of scrollable content writes nothing.
            if (y == 0 && getMaxScrollY() != 0) {
                return;
            }

            // first insert
            rl = new LocalReadLog();

            rl.folder = IOUtils.isPairedUri(filePath) ? "x" : new File(filePath).getParent();
            // The file path serves as both the file and the chapter key, since the whole file is
            // one chapter.
            rl.chapterFile = rl.file = filePath;
            rl.progress = pct;
            rl.scrollY = y;
            rl.contentHeight = tl;

            final int fpc = pct;

            // The insert runs on the executor, and the record is cached on the view model right
            // away so later calls take the update branch.
            NovelApp.getExecutor().execute(() -> insertReadLog(fpc, y, tl));
            getViewModel().getContent().lrl = rl;
        } else {
            // update the reading progression
            if (rl.scrollY == y && rl.contentHeight == tl) {
                return;
            }

            rl.progress = pct;
            rl.scrollY = y;
            rl.contentHeight = tl;

            final int fpc = pct;

            NovelApp.getExecutor().execute(() -> updateReadLog(fpc, y, tl));
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a TxtNovelActivity.
        activity = (TxtNovelActivity) context;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            beginReadTime = TimeUtils.getCurrentTimeMillis();
        } else {
            beginReadTime = savedInstanceState.getLong("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL");
        }

        Bundle args = getArguments();

        novelName = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        isDeepLink = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_DEEP_LINK", false);
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so the restore branch in onCreate keeps the original start time.
        outState.putLong("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL", beginReadTime);
    }

    @Override public void onStop() {
        super.onStop();

        // Checked on every stop; the count rises when sync is ready or shouldSyncPrefs holds.
        if (AppUtils.isSyncReady(getContext()) ||
                shouldSyncPrefs(TimeUtils.getCurrentTimeMillis())) {
            PrefsHelper.getInstance(getContext()).incReadBooks();
        }
    }

    @Override protected String getNovelName(boolean forTts) {
        return novelName;
    }

    @Override protected String getChapterName(boolean forTts) {
        // The file path doubles as the chapter name.
        return filePath;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setChapterTitle(novelName, true);
    }

    private void insertReadLog(int pc, int y, int tl) {
        MyDatabase.getInstance(getContext()).localReadLogDao().addLastReadLog(filePath, filePath, pc, y, tl);
    }

    private void updateReadLog(int pc, int y, int tl) {
        MyDatabase.getInstance(getContext()).localReadLogDao().updatePosition(filePath, pc, y, tl);
    }

    @Override
    protected void onReloadContent() {
        getViewModel().loadContentAsync(false);
    }

    @Override
    protected boolean isSameContent(int pos) {
        // Always true, and needsReload always false, for a single-chapter file.
        return true;
    }

    @Override
    protected boolean needsReload() {
        return false;
    }

    @Override
    protected void loadChapter() {
        // Initial load passes true and a reload passes false.
        getViewModel().loadContentAsync(true);
    }

    @Override
    protected boolean handleEncodingChanged() {
        return false;
    }
}
