/*
 * Content fragment for plain text files. onCreate reads the file path from the arguments, and
 * createViewModel builds the text view model from that path, the name argument and the shared
 * helpers. Non-null results from the view model go to the base class's content handler. Bookmark
 * scroll position and height come from the loaded content's read log, and default to 0 when the
 * content errored or has no log.
 */
package tw.mivetra.easyreader.ui.novel;

import android.os.Bundle;

import androidx.annotation.Nullable;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

public abstract class BaseTxtNovelFrag extends BaseNovelContentFrag<TxtContentDataResult, BaseTxtNovelFragVM> {

    protected String filePath;

    @Override
    protected BaseTxtNovelFragVM createViewModel() {
        // Relies on filePath having already been read from the arguments in onCreate.
        String name = requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        return new BaseTxtNovelFragVM(requireActivity().getApplication(), name, filePath,
                MyDatabase.getInstance(getContext()), PrefsHelper.getInstance(getContext()),
                PluginsHelper.getInstance(getContext()), LangUtils.getInstance(getContext()));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_PATH");
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        getViewModel().getResultData().observe(getViewLifecycleOwner(), result -> onContentLoaded(result));
    }

    private LocalReadLog getReadLog() {
        // Returns null on a content error, so the bookmark getters fall back to 0.
        if (isContentError()) { return null; }
        return getViewModel().getContent().lrl;
    }

    private void onContentLoaded(TxtContentDataResult result) {
        if (null == result) { return; }

        onContentLoaded((tw.mivetra.easyreader.dao.NovelContentDataResult) result);
    }

    @Override
    protected int getBookmarkContentLen() {
        // Text bookmarks use only scroll position and height; length is always 0.
        return 0;
    }

    @Override
    protected int getBookmarkContentHeight() {
        LocalReadLog readLog = getReadLog();
        return readLog == null ? 0 : readLog.contentHeight;
    }

    @Override
    protected boolean hasReadLog() {
        return getReadLog() != null;
    }

    @Override
    protected boolean isTxtFile() {
        return true;
    }

    @Override
    protected int getBookmarkScrollY() {
        LocalReadLog readLog = getReadLog();
        return readLog == null ? 0 : readLog.scrollY;
    }

    /**
     * collapses runs of repeated punctuation into a single mark
     */
    protected static String normalizePunctuation(String text) {
        // Each pattern matches a fixed-length run, and replaceAll scans left to right without
        // overlap. So ten hyphens become two (nine collapse to one, one is left over), six dots
        // become two, and shorter runs stay unchanged.
        return text.replaceAll("\uff1f\uff1f\uff1f\uff1f", "\uff1f")
                .replaceAll("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", "\u2014")
                .replaceAll("---------", "-")
                .replaceAll("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026","\u2026")
                .replaceAll("\\.\\.\\.",".");
    }

}
