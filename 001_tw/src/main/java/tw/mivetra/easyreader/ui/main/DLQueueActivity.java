/*
 * Shows the download queue of a single novel in a DLQueueFrag, with the file name as the screen
 * title and the chapter name and host passed on to the fragment.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * The download queue of one novel.
 */
public class DLQueueActivity extends SimpleActivity<ActBasicBinding> {

    /**
     * fileName serves only as the title; chapterName and host are what the fragment receives.
     */
    public static Intent createIntent(Context context, String fileName, String chapterName, String host) {
        Intent intent = new Intent(context, DLQueueActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", fileName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_CHAPTER_NAME", chapterName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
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

        Intent intent = getIntent();
        // A missing EXTRA_NAME passes null as the title.
        setTitle(intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME"));

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the restored fragment is kept and no new one is made.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            // The same pair the queue list passes when it already runs inside an activity.
            DLQueueFrag frag = DLQueueFrag.newInstanceForNovel(
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_CHAPTER_NAME"),
                    intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST"));
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }
}
