/*
 * Hosts a BookmarksFragment for one novel and passes along the site, name, url, current chapter
 * url and from-activity flag that createIntent packs into the intent. The view model reads the
 * same intent for the title, site name and flag. The flag decides whether the custom slide
 * animations run on entry and exit.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityBookmarksBinding;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;

public class BookmarksActivity extends BaseActivity<BookmarksActivityViewModel, ActivityBookmarksBinding> {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBinding().setViewModel(getViewModel());
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second copy.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Intent intent = getIntent();
            BookmarksFragment frag = BookmarksFragment.newInstanceForNovel(
                    intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE"),
                    intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME"),
                    intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_URL"),
                    intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_URL"),
                    intent.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", false)
            );
            fm.beginTransaction().b(R.id.fragment_container, frag).h();
            // The slide-in animation runs only when the activity was opened without the
            // from-activity flag.
            if (!getViewModel().isFromActivity()) {
                overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing limits the exit animation to a real close, not a pause while another screen
        // covers this one.
        if (isFinishing()) {
            if (!getViewModel().isFromActivity()) {
                overridePendingTransition(0, R.anim.slide_left_to_right);
            }
        }
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bookmarks;
    }

    @Override
    protected BookmarksActivityViewModel createViewModel() {
        return new BookmarksActivityViewModel(this, getIntent());
    }

    /**
     * These are the keys that onCreate and BookmarksActivityViewModel read.
     */
    public static Intent createIntent(Context ctx, String site, String novelName, String novelUrl,
            String currentChapterUrl, boolean fromActivity) {
        Intent intent = new Intent(ctx, BookmarksActivity.class);
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", novelUrl);
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_URL", currentChapterUrl);
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", fromActivity);
        return intent;
    }

}
