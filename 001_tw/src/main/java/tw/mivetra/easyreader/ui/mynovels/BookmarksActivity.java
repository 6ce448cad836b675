/*
 * Shows one novel's bookmarks by hosting a BookmarksFrag and binding the toolbar to
 * BookmarksActVM, with both built from the same launch intent. newIntent writes five extras.
 * onCreate reads four of them back for the fragment, and the view model's from-activity flag
 * decides whether the slide transitions run on entry and on finish. The fragment is added only
 * when the container is empty, so a recreated activity keeps the one the fragment manager
 * restores.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * The bookmarks of one novel, titled by the novel name with the site name as subtitle.
 */
public class BookmarksActivity extends BaseActivity<BookmarksActVM, ActBasicBinding> {

    /**
     * These extra keys are the ones BookmarksActVM reads.
     */
    public static Intent newIntent(Context ctx, String host, String novelName, String novelUrl,
                                   String chapterUrl, boolean fromActivity) {
        Intent intent = new Intent(ctx, BookmarksActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_SITE", host);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", novelName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_URL", novelUrl);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_CHAPTER_URL", chapterUrl);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_FROM_ACTIVITY", fromActivity);
        return intent;
    }

    private BookmarksActVM getViewModel() {
        return obtainViewModel();
    }

    @Override
    protected BaseViewModel createViewModel() {
        // The view model gets the whole launch intent and reads the extras written by newIntent
        // itself, so the activity does not pass them one by one.
        return new BookmarksActVM(getApplication(), getIntent());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Title and subtitle follow the view model's LiveData. They update whenever those values
        // change, but only while this activity's lifecycle is active.
        getViewModel().getTitle().observe(this, t -> setTitle((CharSequence) t));
        getViewModel().getSiteName().observe(this, s -> setSubtitle((CharSequence) s));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs on every onCreate, so a recreation, for example after rotation, records a new begin
        // time.
        getViewModel().recordBeginTime(TimeUtils.getCurrentTimeMillis());

        FragmentManager fm = getSupportFragmentManager();
        // Only the first creation adds the fragment. After recreation the fragment manager has
        // already restored it into the container, and adding again would stack a second copy.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Intent intent = getIntent();
            BookmarksFrag frag = BookmarksFrag.newInstanceForNovel(
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_SITE"),
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME"),
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL"),
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_CHAPTER_URL"),
                    getViewModel().isFromActivity());
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
            // When fromActivity is false the screen slides in from the right. When it is true, the
            // default transition is left in place.
            if (!getViewModel().isFromActivity()) {
                overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing limits the exit slide to the activity going away, not to a plain pause under
        // another screen.
        if (isFinishing() && !getViewModel().isFromActivity()) {
            overridePendingTransition(0, R.anim.slide_left_to_right);
        }
    }
}
