/*
 * Finds the search fragment's panel, query field, two conversion buttons, retry button and
 * search-type spinner in the given source by resource id, and assigns them to the target after the
 * parent binder has bound its own views. Unbind clears the same six references once the parent has
 * unbound.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Spinner;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class SearchFrag$$ViewBinder<T extends SearchFrag> extends ListViewFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // findRequiredView fails with the quoted field description when the id is missing from the
        // layout; the panel is stored as a plain View, so it needs no cast.
        view = finder.findRequiredView(source, R.id.search_panel, "field 'mSearchPanel'");
        target.mSearchPanel = view;
        view = finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'");
        // castView converts the found view to the field's declared type, such as SearchView here
        // and Button or Spinner below, and reports the same description if the cast fails.
        target.mSearchView = finder.castView(view, R.id.search_field, "field 'mSearchView'");
        view = finder.findRequiredView(source, R.id.btn_big5, "field 'mBtnBig5'");
        target.mBtnBig5 = finder.castView(view, R.id.btn_big5, "field 'mBtnBig5'");
        view = finder.findRequiredView(source, R.id.btn_gbk, "field 'mBtnGbk'");
        target.mBtnGbk = finder.castView(view, R.id.btn_gbk, "field 'mBtnGbk'");
        view = finder.findRequiredView(source, R.id.btn_retry, "field 'mBtnRetry'");
        target.mBtnRetry = finder.castView(view, R.id.btn_retry, "field 'mBtnRetry'");
        view = finder.findRequiredView(source, R.id.search_type, "field 'mSpinnerSearchType'");
        target.mSpinnerSearchType = finder.castView(view, R.id.search_type, "field 'mSpinnerSearchType'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        // Clearing the references after unbinding lets the fragment drop its views once its view
        // hierarchy is gone.
        target.mSearchPanel = null;
        target.mSearchView = null;
        target.mBtnBig5 = null;
        target.mBtnGbk = null;
        target.mBtnRetry = null;
        target.mSpinnerSearchType = null;
    }
}
