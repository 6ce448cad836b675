/*
 * Base fragment for text-novel content. onCreate copies folder and path from the arguments. The
 * read-log getters derive chapter, page and presence from the LocalReadLog inside the loaded data
 * result, falling back to 0 or false when nothing has loaded. Positions are persisted and start at
 * 0, and two static helpers let subclasses fetch TTS lines from PluginsHelper and collapse
 * repeated punctuation.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentFrag;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentVM;

public abstract class BaseTxtNovelFrag extends
        BaseNovelContentFrag<BaseNovelContentVM, TxtContentDataResult> implements LoaderManager.LoaderCallbacks<TxtContentDataResult> {

    protected String folder;
    protected String novelPath;

    @Override
    protected BaseNovelContentVM createViewModel() {
        return new BaseNovelContentVM(requireContext());
    }

    @Override
    protected int getLogChapter() {
        LocalReadLog lrl = getLocalReadLog();
        return lrl == null ? 0 : lrl.logChapter;
    }

    @Override
    protected int getLogPage() {
        LocalReadLog lrl = getLocalReadLog();
        return lrl == null ? 0 : lrl.logPage;
    }

    @Override
    protected boolean hasReadLog() {
        return getLocalReadLog() != null;
    }

    /**
     * Gives null both when no data has loaded and when the result has no log; the three getters
     * above treat the two cases alike.
     */
    private LocalReadLog getLocalReadLog() {
        return hasNoData() ? null : dataResult.lrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();
        folder = args.getString("tw.mivetra.easyreader.extras.EXTRA_FOLDER");
        novelPath = args.getString("tw.mivetra.easyreader.extras.EXTRA_PATH");
    }

    @Override
    protected boolean isPersistentPosition() {
        return true;
    }

    @Override
    protected int getInitialPosition() {
        return 0;
    }

    protected static String[] getTtsLines(Context ctx, String name, String url) {
        return PluginsHelper.getInstance(ctx).getTxtTTSLines(name, url);
    }

    /**
     * Each replaceAll replaces non-overlapping runs, so only exact multiples collapse to one mark:
     * eight fullwidth question marks become two, and six dots become two. The dots are escaped
     * because replaceAll takes a regex.
     */
    protected static String normalizePunctuation(String content) {
        content = content.replaceAll("\uff1f\uff1f\uff1f\uff1f", "\uff1f");
        content = content.replaceAll("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", "\u2014");
        content = content.replaceAll("---------", "-");
        content = content.replaceAll("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", "\u2026");
        content = content.replaceAll("\\.\\.\\.", ".");
        return content;
    }
}
