/*
 * Hosts the text novel reader. It inflates the layout through view binding, places a TxtNovelFrag
 * built from the launch intent's extras into the fragment container on first creation, and passes
 * the novel name and path to the TTS service once it connects.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityTextNovelBinding;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;

public class TxtNovelActivity extends BaseTxtNovelActivity {

    private ActivityTextNovelBinding binding;

    @Override
    protected View createContentView() {
        binding = ActivityTextNovelBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    protected void onTtsServiceConnected(TTSService svc) {
        getTtsService().setNovel(getNovelName(), novelPath, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.fragment_container);
        // A fragment restored after recreation is reused, so a second one is not added.
        if (frag == null) {
            Bundle b = new Bundle();
            // The fragment receives all the intent extras as its arguments.
            b.putAll(getIntent().getExtras());

            frag = new TxtNovelFrag();
            frag.setArguments(b);
            fm.beginTransaction().o(R.id.fragment_container, frag).h();
            setFragmentShown(false);
        }
    }

    @Override
    protected BaseNovelActivity.NovelBusCmd createBusCmd() {
        return new BaseNovelActivity.NovelBusCmd();
    }
}
