/*
 * Binds SearchAllFragNew's search panel and SearchView from the layout after the base RecyclerView
 * bindings, and nulls both fields on unbind. Both lookups are required, so a layout that lacks
 * either id fails in bind instead of leaving a null field.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.SearchView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class SearchAllFragNew$$ViewBinder<T extends SearchAllFragNew> extends RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.search_panel, "field 'mSearchPanel'");
    target.mSearchPanel = view;
    view = finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_field, "field 'mSearchView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSearchPanel = null;
    target.mSearchView = null;
  }
}
