/*
 * Shows one level of a site's category tree as a list and navigates from it. The fragment's
 * arguments name the site and its site file, and may hold a category as JSON; these build a
 * CategoriesViewModel whose LiveData outputs drive the rest. Category lists feed the adapter. A
 * picked category with children pushes another instance of this fragment with that child in its
 * arguments, and a leaf category pushes the novel list. Title and subtitle events go to the
 * activity's shared view model, and both pushes use the back stack, so Back walks up the tree.
 */
package tw.mivetra.easyreader.ui.sites;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.databinding.FragCategoriesBinding;
import tw.mivetra.easyreader.ui.NovelListFragNew;
import tw.mivetra.easyreader.ui.widget.RecyclerViewFrag;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

/**
 * a fragment displaying categories
 *
 */
public class CategoriesFragA extends RecyclerViewFrag<FragCategoriesBinding> {
	
	private CategoriesAdapter adapter;
	
	@Override
	protected int getLayoutId() {
		return R.layout.frag_categories;
	}

	/**
	 * This is called from several places, but the provider returns the instance already stored for
	 * this fragment, so the binding, adapter and observers share one view model. The object built
	 * here is only offered to the factory when none is stored yet. Without a category argument,
	 * category stays null, as for the top level opened by the activity.
	 */
	private CategoriesViewModel createViewModel() {
		Bundle extras = getArguments();
		String host = extras.getString("tw.mivetra.easyreader.SITE");
		String siteFile = getArguments().getString("tw.mivetra.easyreader.SITE_FILE");
		String json = extras.getString("tw.mivetra.easyreader.EXTRA_CATEGORY");
		NovelCategory category = json != null ? JsonUtils.getCategory(json) : null;
		CategoriesViewModel vm = new CategoriesViewModel(getContext(), host, siteFile, category);
		return ViewModelProviders.of(this, new ViewModelProviderFactory(vm)).get(CategoriesViewModel.class);
	}

	protected void setupAdapter() {
		adapter = new CategoriesAdapter(createViewModel());
		binding.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter must be assigned before observeViewModel runs, because the categories
		// observer writes into it.
		binding.setViewModel(createViewModel());
		setupAdapter();
		observeViewModel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void observeViewModel() {
		final CategoriesViewModel vm = createViewModel();

		vm.getCategories().observe(getViewLifecycleOwner(), categories -> {
			if (categories == null) return;
			adapter.setItems(categories, true);
		});

		// a category with sub categories opens another category list
		vm.getSubCategory().observe(getViewLifecycleOwner(), subCategory -> {
			if (subCategory == null) return;
			// Copying the current arguments keeps the site and site file keys, so the child list
			// builds its view model for the same site.
			Bundle options = new Bundle(getArguments());
			options.putString("tw.mivetra.easyreader.EXTRA_CATEGORY", JsonUtils.toJson(subCategory));
			options.putBoolean("tw.mivetra.easyreader.EXTRA_SUB_CATEGORY", true);
			Fragment frag = new CategoriesFragA();
			frag.setArguments(options);
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.replace(R.id.fragment_container, frag);
			trans.addToBackStack(null);
			trans.commit();
		});

		// a leaf category opens the novel list
		vm.getSelectedCategory().observe(getViewLifecycleOwner(), (Observer<NovelCategory>) novelCategory -> {
			if (novelCategory == null) return;
			// Both the name key and the category-name key receive the category's name.
			Bundle options = new Bundle(getArguments());
			options.putString("tw.mivetra.easyreader.SITE", novelCategory.host);
			options.putString("tw.mivetra.easyreader.URL", novelCategory.url);
			options.putString("tw.mivetra.easyreader.NAME", novelCategory.name);
			options.putString("tw.mivetra.easyreader.CAT_NAME", novelCategory.name);
			options.putString("tw.mivetra.easyreader.CAT_ID", novelCategory.catId);
			Fragment frag = new NovelListFragNew();
			frag.setArguments(options);
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.replace(R.id.fragment_container, frag);
			trans.addToBackStack(null);
			trans.commit();
		});

		vm.getSubtitleEvent().observe(getViewLifecycleOwner(), subtitle -> {
			// A null subtitle or title clears the activity's text instead of leaving the previous
			// level's text showing.
			if(subtitle == null) {
				SiteActivityA.obtainViewModel(getActivity()).setSubtitle("");
				return;
			}

			SiteActivityA.obtainViewModel(getActivity()).setSubtitle(subtitle);
		});

		vm.getTitleEvent().observe(getViewLifecycleOwner(), title -> {
			if(title == null) {
				SiteActivityA.obtainViewModel(getActivity()).setTitle("");
				return;
			}

			SiteActivityA.obtainViewModel(getActivity()).setTitle(title);
		});
	}

}
