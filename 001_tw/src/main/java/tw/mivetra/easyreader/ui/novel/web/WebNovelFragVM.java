/*
 * Prepares chapter state for a web novel content page. The constructor reads the site, novel name,
 * novel URL and current chapter URL from the argument bundle, parsing the chapter URL from a JSON
 * chapter string. onLoad then queries the bookmark position saved for that chapter, which
 * getBookmarkPosition exposes as LiveData and which is null before onLoad. showBookmarkDialog
 * builds a bookmark edit dialog Bundle from a title, position and extra args and passes it to
 * bookmarkEvent, which callers read through getBookmarkEvent.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarkEditDialog;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentVM;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class WebNovelFragVM extends BaseNovelContentVM {

    private final String site;
    private final String novelName;
    private final String novelUrl;
    private final String chapterUrl;

    private final SingleLiveEvent<Bundle> bookmarkEvent = new SingleLiveEvent<>();

    private LiveData<Integer> bookmarkPosition;

    public WebNovelFragVM(Context context, Bundle args) {
        super(context);
        site = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
        novelName = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
        novelUrl = args.getString("tw.mivetra.easyreader.extras.EXTRA_URL");
        chapterUrl = JsonUtils.getChapter(args.getString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER")).url;
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        // When there is no chapter URL, a fixed literal key is queried instead, so findPosition
        // never receives null.
        final String key = chapterUrl != null ? chapterUrl : "XXXXXX";
        // 通過章節找到是否設定過書籤
        bookmarkPosition = MyDatabase.getInstance(getContext()).bookmarkDao().findPosition(key);
    }


    void showBookmarkDialog(String title, int position, Bundle args) {
        BookmarkEditDialog.Builder builder = new BookmarkEditDialog.Builder(title);
        builder.setPosition(position).setArgs(args);
        bookmarkEvent.o(builder.build());
    }

    public LiveData<Integer> getBookmarkPosition() {
        return bookmarkPosition;
    }

    public LiveData<Bundle> getBookmarkEvent() {
        return bookmarkEvent;
    }
}
