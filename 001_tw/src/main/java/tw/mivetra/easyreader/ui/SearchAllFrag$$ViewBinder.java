/*
 * Binds SearchAllFrag's search box, expandable result list and message text to the views with ids
 * search_field, listview and msg, and clears those fields again on unbind.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class SearchAllFrag$$ViewBinder<T extends tw.mivetra.easyreader.ui.SearchAllFrag> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Field 'mSearchView'
    view = finder.findRequiredView(source, R.id.search_field, "field 'mSearchView'");
    target.mSearchView = (SearchView) finder.castView(view, R.id.search_field, "field 'mSearchView'");

    // Field 'mListView'
    view = finder.findRequiredView(source, R.id.listview, "field 'mListView'");
    target.mListView = (ExpandableListView) finder.castView(view, R.id.listview, "field 'mListView'");

    // Field 'mMsg'
    view = finder.findRequiredView(source, R.id.msg, "field 'mMsg'");
    target.mMsg = (TextView) finder.castView(view, R.id.msg, "field 'mMsg'");
  }

  /**
   * Nulling the fields drops the fragment's references to the old view tree.
   */
  @Override public void unbind(T target) {
    target.mSearchView = null;
    target.mListView = null;
    target.mMsg = null;
  }
}
