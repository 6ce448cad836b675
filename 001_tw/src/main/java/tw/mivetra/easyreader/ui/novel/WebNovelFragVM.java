/*
 * Drives the reading screen for one web novel chapter, whose site, novel and chapter come from the
 * fragment arguments. Chapter loads run on the network executor through WebNovelFrag's static
 * loaders, and each result is handed to the base class with publishResult. onInit prepares up to
 * three read-log counts, keyed by the chapter, content and real-content URL paths, and getOffsets
 * merges them into one sum. Read-log lookups run on the disk executor and post the logged chapter
 * URL or null, while fetchPages turns the loaded content into text-to-speech lines once
 * setChapters has supplied the chapter list.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.WebContentDataResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadLog;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.mynovels.BookmarkEditDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * The type argument makes the base class hold WebContentDataResult values, so getContent() yields
 * the result last passed to publishResult.
 */
public class WebNovelFragVM extends BaseNovelContentFragVM<WebContentDataResult> {

    private final String site;
    private final String novelName;
    private final String novelUrl;
    private final String chapterName;
    private final String chapterUrl;
    private final boolean isGroup;
    /**
     * Carries the Bundle built by BookmarkEditDialog.Builder and is exposed as LiveData<Bundle>.
     */
    private final SingleLiveEvent bookmarkEvent = new SingleLiveEvent();
    /**
     * Carries the chapter URL found in the read log, or null when no log matches.
     */
    private final SingleLiveEvent chapterUrlEvent = new SingleLiveEvent();
    /**
     * Created on the first getOffsets call, and updateOffsets writes to it. The onOffset handlers
     * are registered only on this mediator, so it already exists whenever they run.
     */
    private MediatorLiveData<Integer> mediator;
    private LiveData chapterLog;
    private LiveData contentLog;
    private LiveData realContentLog;
    // latest values of the three sources, published as their sum
    private int offsetA = 0;
    private int offsetB = 0;
    private int offsetC = 0;
    private boolean initial = true;
    // all the chapters
    private List<Chapter> chapters = null;

    /**
     * The chapter argument is a JSON string, and its parsed Chapter is dereferenced at once, so it
     * must parse to a non-null chapter. The other three values are read as plain strings and may
     * be null if the keys are absent.
     */
    public WebNovelFragVM(Application app, MyDatabase database, PrefsHelper prefs,
                          PluginsHelper plugins, Bundle args) {
        super(app, database, prefs, plugins);
        this.site = args.getString("tw.mivetra.easyreader.args.EXTRA_SITE");
        this.novelName = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        this.novelUrl = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");
        Chapter chapter = JsonUtils.getChapter(args.getString("tw.mivetra.easyreader.args.EXTRA_CHAPTER"));
        this.chapterName = chapter.name;
        this.chapterUrl = chapter.url;
        this.isGroup = chapter.isGroup;
    }

    /**
     * Each handler stores the newest count from its source and republishes the sum of all three.
     * For example, counts 1, 0 and 2 publish 3. The count is unboxed into an int, so the source
     * must emit non-null values.
     */
    private void onOffsetA(Integer count) {
        offsetA = count;
        updateOffsets(offsetA, offsetB, offsetC);
    }

    private void onOffsetB(Integer count) {
        offsetB = count;
        updateOffsets(offsetA, offsetB, offsetC);
    }

    private void onOffsetC(Integer count) {
        offsetC = count;
        updateOffsets(offsetA, offsetB, offsetC);
    }

    /**
     * Runs on a network executor thread. When the load result reports an error, loadContent is
     * cleared before publishing so that observers do not treat the result as content to display.
     */
    private void loadChapter(String path, String url, int page, boolean fresh, boolean saveLog,
                             boolean isUrlFromLogs) {
        WebContentDataResult result =
                fetchChapter(path, url, page, fresh, saveLog, isUrlFromLogs);
        if (result.lcr.hasErr()) {
            result.loadContent = false;
        }
        publishResult(result);
    }

    private void loadFromHtml(String path, String url, int page, String html,
                              boolean isUrlFromLogs) {
        publishResult(fetchFromHtml(path, url, page, html, isUrlFromLogs));
    }

    /**
     * Builds a throwaway Chapter with the URL variants needed to compute log keys, then looks up
     * the novel's read log by those keys. For a paged site the real URL is the content URL without
     * its page index; otherwise a "?weakpage=N" query is stripped first, so ".../ch1?weakpage=3"
     * becomes ".../ch1". The content URL is always derived from the stripped form. The result is
     * posted because this runs on the disk executor.
     */
    private void loadReadLog(final String url) {
        boolean withPages = plugins.contentHasPages(site, url);
        Chapter chapter = new Chapter();
        chapter.url = url;

        if (withPages) {
            chapter.r_url = plugins.getContentURLWithoutPageIdx(site, url);
        } else {
            chapter.r_url = plugins.getRealContentUrl(site, url.replaceAll("\\?weakpage=\\d+", ""));
        }

        chapter.c_url = plugins.getContentUrl(site, url.replaceAll("\\?weakpage=\\d+", ""));

        chapter.updateUrls();
        chapter.updateLogKeys(true);

        ReadLog readLog = database.readLogDao().findByKey(novelUrl, chapter.log_key1,
                chapter.log_key2, chapter.log_key3);
        if (readLog == null) {
            chapterUrlEvent.postValue(null);
        } else {
            chapterUrlEvent.postValue(readLog.chapterUrl);
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    void showBookmarkDialog(String title, int position, Bundle data) {
        BookmarkEditDialog.Builder builder = new BookmarkEditDialog.Builder(title);

        builder.setPercent(position)
                .setData(data);

        bookmarkEvent.setValue(builder.build());
    }

    /**
     * Sources are attached only when the mediator is first created, so onInit must already have
     * run. A log that was still null at that first call is never added later. Without a chapter
     * URL the mediator has no sources and emits nothing.
     */
    LiveData<Integer> getOffsets() {
        if (null == mediator) {
            mediator = new MediatorLiveData<>();

            if (null != chapterLog) {
                mediator.addSource(chapterLog, value -> onOffsetA((Integer) value));
            }

            if (null != contentLog) {
                mediator.addSource(contentLog, value -> onOffsetB((Integer) value));
            }

            if (null != realContentLog) {
                mediator.addSource(realContentLog, value -> onOffsetC((Integer) value));
            }
        }

        return mediator;
    }

    /**
     * The message is cleared on the calling thread before the load is queued. The last flag goes
     * through as the isUrlFromLogs argument.
     */
    void loadChapterAsync(final String path, final String url, final int page,
                          final boolean fresh, final boolean saveLog, final boolean fromJS) {
        clearMessage();

        NovelApp.networkExecutor().execute(() -> loadChapter(path, url, page, fresh, saveLog, fromJS));
    }

    void loadFromHtmlAsync(final String path, final String url,
                           final int page, final String html, final boolean fromJS) {
        clearMessage();

        NovelApp.networkExecutor().execute(() -> loadFromHtml(path, url, page, html, fromJS));
    }

    @Override
    protected void onInit() {
        super.onInit();

        if (null != chapterUrl) {
            final Chapter chapter = new Chapter();
            chapter.url = chapterUrl;
            chapter.c_url = plugins.getContentUrl(site, chapterUrl);
            chapter.r_url = plugins.getRealContentUrl(site, chapter.url);
            chapter.updateUrls();

            // query by the url without scheme and host
            Uri uri = Uri.parse(chapter.url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = chapter.url.replace(scheme + "://", "").replace(host, "");
            chapterLog = database.readLogDao().countByPath(path);

            // The content and real-content URLs may be null, and their counts are created only
            // when present.
            if (null != chapter.c_url) {
                uri = Uri.parse(chapter.c_url);
                scheme = uri.getScheme();
                host = uri.getHost();
                path = chapter.c_url.replace(scheme + "://", "").replace(host, "");
                contentLog = database.readLogDao().countByPath(path);
            }

            if (null != chapter.r_url) {
                uri = Uri.parse(chapter.r_url);
                scheme = uri.getScheme();
                host = uri.getHost();
                path = chapter.r_url.replace(scheme + "://", "").replace(host, "");
                realContentLog = database.readLogDao().countByPath(path);
            }
        }
    }

    /**
     * Returns null while the load is unexpected, failed or awaiting verification, or before
     * setChapters has run.
     */
    @Override
    protected String[] fetchPages() {
        LoadContentResult lcr = getContent().lcr;

        if (lcr.unexpected || lcr.err || lcr.verify || chapters == null) {
            return null;
        }

        if (isGroup) {
            // wrap it for tts or do not read
            Chapter chapter = new Chapter();
            chapter.isGroup = true;
            chapter.url = chapterUrl;
            // indexOf returns -1 when not found, giving idx 0, so the check below runs only for a
            // found chapter that has a successor.
            int idx = chapters.indexOf(chapter) + 1;
            // no lines when the next chapter is a group too
            if (idx > 0 && idx < chapters.size()) {
                Chapter next = chapters.get(idx);
                if (next.isGroup) {
                    return null;
                }
            }
            // A group chapter is read as a single TTS anchor line holding its name.
            String s = "<a class='tts' tl='1' name='rl_1'>" + chapterName + "</a>";
            return new String[]{s};
        }

        return plugins.getTTSLines(lcr.data.url, lcr.data.content);
    }

    /**
     * A negative page becomes 1; for example -1 becomes 1, while 0 is passed through unchanged.
     */
    private WebContentDataResult fetchChapter(String path, String url, int page,
                                               boolean fresh, boolean saveLog,
                                               boolean fromJS) {
        if (page < 0) {
            page = 1;
        }

        return WebNovelFrag.loadChapterContent(getApplication(), site, novelName, novelUrl, path,
                url, page, fresh, saveLog, fromJS);
    }

    private WebContentDataResult fetchFromHtml(String path, String url, int page,
                                                 String html, boolean fromJS) {
        if (page < 0) {
            page = 1;
        }

        return WebNovelFrag.loadContentFromHtml(getApplication(), site, novelName, novelUrl, path,
                url, page, html, fromJS);
    }

    private void updateOffsets(int a, int b, int c) {
        mediator.setValue(a + b + c);
    }

    LiveData<Bundle> getBookmarkEvent() {
        return bookmarkEvent;
    }

    LiveData<String> getChapterUrlEvent() {
        return chapterUrlEvent;
    }

    /**
     * Read-log lookups go to the disk executor, and the answer arrives through getChapterUrlEvent.
     */
    void loadReadLogAsync(final String url) {
        NovelApp.diskExecutor().execute(() -> loadReadLog(url));
    }

    /**
     * fetchPages returns null until this has been called with a non-null list.
     */
    void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

}
