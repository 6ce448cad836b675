/*
 * Declares the view fields and the view-model slot for a notes list layout: a guideline, a
 * RecyclerView and two text views, each stored once by the constructor. A subclass implements
 * setViewModel. getViewModel returns the current mViewModel, which is null until something stores
 * one.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.ui.mynovels.NotesFragVM;

public abstract class FragmentListNotesBinding extends ViewDataBinding {
  protected NotesFragVM mViewModel;

  public final Guideline mGuideline;

  public final RecyclerView mRecyclerView;

  public final TextView mTitleView;

  public final TextView mCountView;

  /**
   * _localFieldCount goes straight to ViewDataBinding. The views arrive already found by the
   * subclass.
   */
  protected FragmentListNotesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline mGuideline, RecyclerView mRecyclerView, TextView mTitleView, TextView mCountView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mGuideline = mGuideline;
    this.mRecyclerView = mRecyclerView;
    this.mTitleView = mTitleView;
    this.mCountView = mCountView;
  }

  public abstract void setViewModel(@Nullable NotesFragVM viewModel);

  @Nullable
  public NotesFragVM getViewModel() {
    return mViewModel;
  }
}
