/*
 * Shows the bookshelf for one folder path, which arrives as a string extra written by createIntent
 * and read back in onCreate under the same key. On first creation onCreate adds a BookshelfFrag
 * for that path and plays the enter slide. After recreation the fragment manager already holds the
 * fragment, so neither step repeats. The title is set on every creation, and onPause plays the
 * exit slide only when the activity is finishing.
 */
package tw.mivetra.easyreader.ui.mynovels.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.IAdActivityV2;

public class BookshelfActivity extends IAdActivityV2<ActBasicBinding> {

	public static Intent createIntent(Context context, String path) {
		Intent data = new Intent(context, BookshelfActivity.class);
		data.putExtra("tw.mivetra.easyreader.extras.EXTRA_PATH", path);
		return data;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.act_basic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I0().v(true);

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.fragment_container);
		// Because the fragment and enter animation are added only when the container is empty, a
		// configuration change does not add a second fragment or replay the slide.
		if (frag == null) {
			String path = getIntent().getStringExtra("tw.mivetra.easyreader.extras.EXTRA_PATH");
			frag = BookshelfFrag.newPathInstance(path);
			fm.beginTransaction().o(R.id.fragment_container, frag).h();

			overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
		}

		String path = getIntent().getStringExtra("tw.mivetra.easyreader.extras.EXTRA_PATH");
		// The extra must be present, because new File(null) throws NullPointerException. getName
		// keeps the last path segment, so "/sdcard/Novels" gives the title "Novels".
		binding.setTitle(new File(path).getName());
	}

	@Override
	protected boolean isSubActivity() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates closing the activity from moving it to the background, so the exit
		// slide plays only on close.
		if (isFinishing()) {
			overridePendingTransition(0, R.anim.slide_left_to_right);
		}
	}
}
