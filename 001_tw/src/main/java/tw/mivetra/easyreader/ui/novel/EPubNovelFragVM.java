/*
 * Loads one EPUB chapter off the main thread for EPubNovelFrag. reloadContent clears the message
 * and queues work on the app executor, which may pause 350 ms before calling
 * EPubNovelFrag.loadEPubContent and publishing the result. fetchPages reads that published result,
 * so it needs a load to have finished.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.EPubContentDataResult;
import tw.mivetra.easyreader.dao.NovelContentDataResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

public class EPubNovelFragVM extends BaseNovelContentFragVM<EPubContentDataResult> {
    private final String filePath;
    private final String chapterUrl;
    /**
     * Extra extracted files appended after the main document; may be null, which loadEPubContent
     * treats like an empty list.
     */
    private final ArrayList chapterCpaths;

    public EPubNovelFragVM(Application app,
                           MyDatabase db,
                           PrefsHelper prefs,
                           PluginsHelper plugins,
                           Bundle args) {
        super(app, db, prefs, plugins);
        this.filePath = args.getString("tw.mivetra.easyreader.args.EXTRA_PATH");
        this.chapterUrl = args.getString("tw.mivetra.easyreader.args.EXTRA_CHAPTER_URL");
        this.chapterCpaths = args.getStringArrayList("tw.mivetra.easyreader.args.EXTRA_CHAPTER_CPATHS");
    }

    /**
     * A false flag pauses 350 ms before loading; true loads at once, as EPubNovelFrag.loadChapter
     * does by passing true.
     */
    private void sleepThenLoad(boolean tts) {
        if (!tts) {
            SystemClock.sleep(350);
        }
        publishResult(loadContent());
    }

    void reloadContent(boolean sleep) {
        clearMessage();
        NovelApp.getExecutor().execute(() -> sleepThenLoad(sleep));
    }

    @Override
    protected String[] fetchPages() {
        NovelContentDataResult result = getContent();
        // Passes the chapter's file URI and the HTML whose lines loadEPubContent wrapped in tts
        // anchors.
        return plugins.getEPubTTSLines(result.lcr.data.url, result.lcr.data.content);
    }

    private EPubContentDataResult loadContent() {
        return EPubNovelFrag.loadEPubContent(getApplication(), filePath, chapterUrl, chapterCpaths);
    }
}
