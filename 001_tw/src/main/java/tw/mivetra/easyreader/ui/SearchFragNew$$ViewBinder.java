/*
 * Binds SearchFragNew's search panel, search-type spinner, search field and two conversion buttons
 * from the layout through ButterKnife, and sends both buttons' clicks to onClickConvertButton.
 * unbind nulls the same fields after the parent binder's own cleanup.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.mivetra.easyreader.R;

public class SearchFragNew$$ViewBinder<T extends SearchFragNew> extends tw.mivetra.easyreader.ui.RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binder runs first, so the inherited RecyclerViewFragment views are set before
    // these.
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.search_panel, "field 'mSearchPanel'");
    target.mSearchPanel = view;
    view = finder.findRequiredView(source, R.id.search_type, "field 'mSpinnerSearchType'");
    target.mSpinnerSearchType = finder.castView(view, R.id.search_type, "field 'mSpinnerSearchType'");
    view = finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_field, "field 'mSearchView'");
    // The description string is what ButterKnife reports if the id is missing; this one view gets
    // both a field and a click handler.
    view = finder.findRequiredView(source, R.id.btn_big5, "field 'mBtnBig5' and method 'onClickConvertButton'");
    target.mBtnBig5 = finder.castView(view, R.id.btn_big5, "field 'mBtnBig5'");
    // Clicks pass through ButterKnife's debouncing listener, which ignores a rapid repeat click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickConvertButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_gbk, "field 'mBtnGbk' and method 'onClickConvertButton'");
    target.mBtnGbk = finder.castView(view, R.id.btn_gbk, "field 'mBtnGbk'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickConvertButton(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    // Nulling these lets the posted runnables in SearchFragNew see that the view is unbound and
    // skip their work.
    target.mSearchPanel = null;
    target.mSpinnerSearchType = null;
    target.mSearchView = null;
    target.mBtnBig5 = null;
    target.mBtnGbk = null;
  }
}
