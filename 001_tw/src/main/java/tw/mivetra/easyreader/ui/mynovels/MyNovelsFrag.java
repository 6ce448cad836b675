/*
 * Hosts a five-page ViewPager with a TabLayout kept in step with it, and records the current page
 * in MyNovelsFragVM and, on pause, in prefs. Tab taps move the pager and page swipes select the
 * tab, with an isSelected check ending the loop between the two listeners. Child fragment
 * lifecycle callbacks keep only the current page's options menu visible and tell pages
 * implementing MyNovels when they are paused off screen. A badge on the tab at position 2 shows
 * whenever the observed favourites count is non-zero.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragMynovelsBinding;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.util.OnScrolledListener;
import tw.mivetra.easyreader.util.PrefsHelper;

public class MyNovelsFrag extends
		BaseFrag<MyNovelsFragVM, FragMynovelsBinding> implements ViewPager.OnPageChangeListener,
		TabLayout.OnTabSelectedListener {

	private OnScrolledListener scrollListener;
	private MyAdapter adapter;

	@Override
	protected void onBindingCreated(FragMynovelsBinding b) {
	}


	/**
	 * The badge is created and shifted 8 pixels left and up only once, so the offset never
	 * accumulates; it shows for any non-null non-zero count, e.g. 3, and hides for 0 or null.
	 */
	private void updateBadge(Integer count) {
		TabLayout tabl = getBinding().tabLayout;
		BadgeDrawable badge = tabl.getTabAt(2).getBadge();
		if (badge == null) {
			// not an existing badge, create it.
			badge = tabl.getTabAt(2).getOrCreateBadge();
			// need to adjust the level of drawable
			badge.setHorizontalOffset(badge.getHorizontalOffset() - 8);
			badge.setVerticalOffset(badge.getVerticalOffset() - 8);
		}
		badge.setVisible(count != null && count != 0);
	}

	public static MyNovelsFrag newInstance(int idx) {
		Bundle args = new Bundle();
		// Same key MyNovelsFragVM reads from its saved state to pick the starting page.
		args.putInt("ARGUMENT_MY_NOVELS_IDX", idx);
		MyNovelsFrag frag = new MyNovelsFrag();
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected MyNovelsFragVM createViewModel() {
		return new MyNovelsFragVM(
				requireActivity().getApplication(), MyDatabase.getInstance(getContext()),
				PrefsHelper.getInstance(getContext()));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Set only when the host implements OnScrolledListener, and cleared again in onDetach.
		if (context instanceof OnScrolledListener) {
			scrollListener = (OnScrolledListener) context;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getChildFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
	}

	@Override
	public void onDetach() {
		scrollListener = null;
		super.onDetach();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	@Override
	public void onPageSelected(int position) {
		scrollListener.onScrolled(false);
		getViewModel().setPageIndex(position);
		TabLayout.Tab tab = getBinding().tabLayout.getTabAt(position);
		if (tab == null) return;
		// Swipes and tab taps both land here; when the tab is already selected it returns, so
		// onTabSelected does not move the pager again.
		if (tab.isSelected()) return;
		tab.select();
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPause() {
		PrefsHelper prefs = PrefsHelper.getInstance(getContext());
		// Saved so a later MyNovelsFragVM with no page argument reopens on this page.
		prefs.setMyNovelsPrevSelected(getViewModel().getPageIndex());
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new MyAdapter(getChildFragmentManager());
		getBinding().viewPager.setAdapter(adapter);
		getBinding().tabLayout.addOnTabSelectedListener(this);
		getBinding().viewPager.addOnPageChangeListener(this);
		// The view model's index already falls back to the saved pref.
		getBinding().viewPager.setCurrentItem(getViewModel().getPageIndex());
		// false limits the callbacks to direct children, the pager pages; they are removed in
		// onDestroyView.
		getChildFragmentManager().registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();
		getViewModel().getFavoritesList().observe(getViewLifecycleOwner(), this::updateBadge);
	}

	private final FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
			// A page created off screen starts with its menu hidden.
			if (f instanceof MyNovels) {
				int selected = getBinding().viewPager.getCurrentItem();
				f.setMenuVisibility(((MyNovels) f).isCurrentPage(selected));
			}
		}

		@Override
		public void onFragmentPaused(FragmentManager fm, Fragment f) {
			if (f instanceof MyNovels) {
				MyNovels novels = ((MyNovels) f);
				int selected = getBinding().viewPager.getCurrentItem();
				// Only pages paused while another page is current are told they are hidden and
				// lose their menu.
				if (!novels.isCurrentPage(selected)) {
					novels.onPageHidden();
					f.setMenuVisibility(false);
				}
			}
		}

		@Override
		public void onFragmentResumed(FragmentManager fm, Fragment f) {
			if (f instanceof MyNovels) {
				scrollListener.onScrolled(false);
				f.setMenuVisibility(true);
			}
		}
	};


	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// false jumps without animation; the resulting onPageSelected finds the tab already
		// selected.
		getBinding().viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	protected Bundle getViewModelArgs() {
		return getArguments();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_mynovels;
	}

	static class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			// Only the current page reaches resumed, which the lifecycle callbacks use to show its
			// menu.
			super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 2, and any position not listed, falls through to the favourites page.
			switch (position) {
				case 0:
					return NotesFragment.newInstance(position);
				case 4:
					return BookshelfFrag.newInstance(position);
				case 3:
					return MyDownloadFrag.newInstance(position);
				case 1:
					return BookmarksFrag.newInstanceForMyNovels(position);
			}
			return FavsFragment.newInstanceForIndex(position);
		}

		@Override
		public int getCount() {
			// 我的書籤 - 筆記、閱讀、偏好、下載、書架
			return 5;
		}

	}

}
