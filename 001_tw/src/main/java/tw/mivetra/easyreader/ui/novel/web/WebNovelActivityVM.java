/*
 * Holds database-backed state for a web novel screen. onLoad fetches a live count of all bookmarks
 * and the favorite entry matching the novel URL given at construction, so both getters return null
 * until onLoad has run. saveBookmark moves the database write onto the app executor and then shows
 * a confirmation message.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.content.Context;

import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class WebNovelActivityVM extends BaseViewModel {

    private final String novelUrl;

    private LiveData<Integer> bookmarkCount;
    private LiveData<Favorite> favorite;

    public WebNovelActivityVM(Context context, String novelUrl) {
        super(context);
        this.novelUrl = novelUrl;
    }

    @Override
    public void onLoad() {
        super.onLoad();

        bookmarkCount = MyDatabase.getInstance(getContext()).bookmarkDao().countAll();
        favorite = MyDatabase.getInstance(getContext()).favoriteDao().findByUrl(novelUrl);
    }

    public LiveData<Integer> getBookmarkCount() {
        return bookmarkCount;
    }

    public LiveData<Favorite> getFavorite() {
        return favorite;
    }

    //require a background thread
    private void addBookmark(Bookmark bookmark) {
        MyDatabase.getInstance(getContext()).bookmarkDao().add(getContext(), true, bookmark);
        // The message is only requested after add returns, on the executor thread.
        showMessage(R.string.msg_add_bookmark_done);
    }

    void saveBookmark(Bookmark bookmark) {
        NovelApp.getExecutor().execute(() -> addBookmark(bookmark));
    }
}
