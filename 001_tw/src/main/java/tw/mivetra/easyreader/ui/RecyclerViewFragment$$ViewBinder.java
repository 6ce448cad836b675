/*
 * Binds RecyclerViewFragment's view fields from the inflated layout and clears them again on
 * unbind, after the RefreshFragmentNew binder has handled its own fields.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class RecyclerViewFragment$$ViewBinder<T extends RecyclerViewFragment> extends RefreshFragmentNew$$ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // recycler_view is the only required view; progress, msg_panel, msg and button are looked up
    // as optional, so a layout without them leaves the matching fields null.
    view = (View) finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = (View) finder.findOptionalView(source, R.id.progress, null);
    target.mProgress = view;
    view = (View) finder.findOptionalView(source, R.id.msg_panel, null);
    target.mMsgPanel = view;
    view = (View) finder.findOptionalView(source, R.id.msg, null);
    target.mMsg = (TextView) finder.castView(view, R.id.msg, "field 'mMsg'");
    view = (View) finder.findOptionalView(source, R.id.button, null);
    target.mButton = (Button) finder.castView(view, R.id.button, "field 'mButton'");
  }

  @Override
  public void unbind(T target) {
    // unbind nulls every field bound here, so the fragment holds no reference to the old view
    // hierarchy afterwards.
    super.unbind(target);
    target.mRecyclerView = null;
    target.mProgress = null;
    target.mMsgPanel = null;
    target.mMsg = null;
    target.mButton = null;
  }
}
