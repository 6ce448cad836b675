/*
 * Shows one bookshelf sub-folder by hosting a BookshelfFrag built from the folder path in the
 * launch intent. The last segment of that path becomes the title.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.IAdActVM;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * One bookshelf sub-folder.
 */
public class BookshelfActivity extends IAdActivity<IAdActVM, ActBasicBinding> {

    public static Intent newIntent(Context context, String path) {
        Intent intent = new Intent(context, BookshelfActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_PATH", path);
        return intent;
    }

    @Override
    protected BaseViewModel createViewModel() {
        // The view model takes nothing from the intent; the path goes only to the fragment.
        return new IAdActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String path = getIntent().getStringExtra("tw.mivetra.easyreader.args.EXTRA_PATH");
        // A missing path leaves the default title, yet null is still handed to newInstanceFromPath
        // below.
        if (path != null) {
            setTitle(new File(path).getName());
        }

        FragmentManager fm = getSupportFragmentManager();
        // Skipped on recreation, when the restored fragment already fills the container, so only
        // one copy is ever added.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, BookshelfFrag.newInstanceFromPath(path)).commit();
        }
    }
}
