/*
 * Hosts BookmarksFrag in the basic container layout, passing the name and URL extras from the
 * intent as fragment arguments. The name also fills the bookmarks title.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;

public class BookmarksActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_basic;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getActivityFragmentManager();
        Intent i = getIntent();
        String name = i.getStringExtra("tw.mivetra.easyreader.NAME");
        String url = i.getStringExtra("tw.mivetra.easyreader.URL");

        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // The fragment is added only on first creation, since a restored one already sits in the
        // container and keeps its own arguments.
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString("tw.mivetra.easyreader.NAME", name);
            args.putString("tw.mivetra.easyreader.URL", url);
            fragment = new BookmarksFrag();
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        // Set on every onCreate, recreation included, because the title is not carried over by the
        // fragment.
        setTitle(getString(R.string.title_bookmarks, name));
    }

}
