/*
 * Exposes the favorites count from the favorite DAO's loadCount; onLoad calls the base onLoad
 * first, and getNovelCount returns null until onLoad has run.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;

import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class MyNovelsViewModel extends BaseViewModel {

    private LiveData<Integer> novelCount;

    public MyNovelsViewModel(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        novelCount = MyDatabase.getInstance(getContext()).favoriteDao().loadCount();
    }

    public LiveData<Integer> getNovelCount() {
        return novelCount;
    }

}
