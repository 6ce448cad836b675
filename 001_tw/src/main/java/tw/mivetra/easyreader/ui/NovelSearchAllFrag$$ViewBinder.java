/*
 * Binds the search panel and search field views of the fragment's layout after the parent binder
 * runs, and clears both references again on unbind. The parent's bindings are set up first and
 * torn down first.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.SearchView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class NovelSearchAllFrag$$ViewBinder<T extends NovelSearchAllFrag> extends RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    target.mSearchPanel = finder.findRequiredView(source, R.id.search_panel, "field 'mSearchPanel'");
    target.mSearchView = finder.castView(finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'"), R.id.search_field, "field 'mSearchView'");
  }

	@Override public void unbind(T target) {
		super.unbind(target);
		target.mSearchPanel = null;
		target.mSearchView = null;
  }

}
