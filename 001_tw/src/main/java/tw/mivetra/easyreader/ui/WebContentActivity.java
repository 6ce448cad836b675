/*
 * Shows a web page or a chapter image in a single WebContentFrag. Four static factories fill the
 * intent: the host/url pair for a site page, a chapter image with its titles and background
 * colour, and the host/url pair plus a verify or an intro flag. onCreate sets the title when one
 * was passed and hands all extras to the fragment as its arguments, adding the fragment only once.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * Hosts WebContentFrag; the intent extras are its arguments.
 */
public class WebContentActivity extends SimpleActivity<ActBasicBinding> {

    /**
     * A site page (login page, chapter list page...).
     */
    public static Intent newIntent(Context context, String host, String url) {
        Intent intent = new Intent(context, WebContentActivity.class);
        // Host and url are the base pair that getStartIntent and createIntent build on.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_URL", url);
        return intent;
    }

    /**
     * An image of a chapter, shown on bgColor when it is set.
     */
    public static Intent newIntent(Context context, String novelName, String imageUrl, String chapterName, String bgColor) {
        Intent intent = new Intent(context, WebContentActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_TITLE", novelName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", chapterName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_URL", imageUrl);
        intent.putExtra("tw.mivetra.easyreader.args.IMG_BG", bgColor);
        // Marks image mode; the site-page factories never set this flag.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_IMG", true);
        return intent;
    }

    /**
     * The site's verification page (captcha); the cookies are kept for the site.
     */
    public static Intent getStartIntent(Context context, String host, String url) {
        Intent intent = newIntent(context, host, url);
        // Same extras as a site page, plus the verify flag.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_VERIFY", true);
        return intent;
    }

    /**
     * A novel's introduction page.
     */
    public static Intent createIntent(Context context, String host, String url) {
        Intent intent = newIntent(context, host, url);
        // Same extras as a site page, plus the intro flag.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_INTRO", true);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("tw.mivetra.easyreader.args.EXTRA_TITLE");
        // Only the image factory sets EXTRA_TITLE; otherwise the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }

        FragmentManager fm = getSupportFragmentManager();
        // Skipped on recreation, when the fragment comes back with the arguments it already had.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            WebContentFrag frag = new WebContentFrag();
            frag.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }
}
