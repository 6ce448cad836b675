/*
 * Binds NovelSearchFrag's search panel, type spinner, search field and the Big5 and GBK buttons
 * after the base RecyclerViewFragment bindings, and sets those fields back to null on unbind. A
 * required view missing from the layout makes findRequiredView fail, and the quoted field
 * description names the field in that error.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.mivetra.easyreader.R;

public class NovelSearchFrag$$ViewBinder<T extends tw.mivetra.easyreader.ui.NovelSearchFrag> extends RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.search_panel, "field 'mSearchPanel'");
    target.mSearchPanel = view;
    view = finder.findRequiredView(source, R.id.search_type, "field 'mSpinnerSearchType'");
    target.mSpinnerSearchType = finder.castView(view, R.id.search_type, "field 'mSpinnerSearchType'");
    view = finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_field, "field 'mSearchView'");
    view = finder.findRequiredView(source, R.id.btn_big5, "field 'mBtnBig5' and method 'onClickConvertButton'");
    target.mBtnBig5 = finder.castView(view, R.id.btn_big5, "field 'mBtnBig5'");
    // Both convert buttons share onClickConvertButton, which tells them apart by view id; the
    // debouncing listener drops rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickConvertButton(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_gbk, "field 'mBtnGbk' and method 'onClickConvertButton'");
    target.mBtnGbk = finder.castView(view, R.id.btn_gbk, "field 'mBtnGbk'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickConvertButton(clickedView);
      }
    });
  }

  /**
   * Base bindings are released first; afterwards these view fields are null, which the fragment's
   * posted focus helpers check for.
   */
  @Override public void unbind(T target) {
    super.unbind(target);
    target.mSearchPanel = null;
    target.mSpinnerSearchType = null;
    target.mSearchView = null;
    target.mBtnBig5 = null;
    target.mBtnGbk = null;
  }
}
