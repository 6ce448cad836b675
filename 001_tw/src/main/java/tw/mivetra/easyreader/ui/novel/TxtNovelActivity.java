/*
 * Shows a small text file in a single TxtNovelFrag, which gets a copy of the launching intent's
 * extras as its arguments. Text-to-speech is given the name and path with no chapter list.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityTextNovelBinding;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * Reader of a small text file shown in one page; the intent extras become the page's arguments.
 */
public class TxtNovelActivity extends BaseTxtNovelActivity<BaseNovelActVM, ActivityTextNovelBinding>
        implements NovelContentObserver {

    public static Intent newIntent(Context ctx, String name, String path, boolean deepLink) {
        Intent intent = new Intent(ctx, TxtNovelActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", name);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_PATH", path);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_DEEP_LINK", deepLink);
        return intent;
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new BaseNovelActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_text_novel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getName());

        // After recreation the fragment manager restores the page.
        FragmentManager fm = getSupportFragmentManager();
        // The check keeps recreation from adding a second page on top of the one that was
        // restored.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Fragment frag = new TxtNovelFrag();
            // The extras are copied into a new Bundle, so the arguments carry the name, path and
            // deep-link flag that newIntent set.
            frag.setArguments(new Bundle(getIntent().getExtras()));
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }

    @Override
    protected NovelBusCmd createBusCmd() {
        return new NovelBusCmd();
    }

    @Override
    protected void onTtsReady(TTSService service) {
        // No chapter list is given, since the whole file is one page.
        service.setNovel(getName(), path, null);
    }

    @Override
    public void onAutoScrollStop() {
        onAutoScrollPause();
    }

    @Override
    public void onTTSStop() {
        onTTSStateChanged(true);
    }
}
