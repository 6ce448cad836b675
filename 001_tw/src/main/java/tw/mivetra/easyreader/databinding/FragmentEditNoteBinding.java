/*
 * Declares the view fields and the view-model slot for a note-editing layout, and leaves all
 * binding logic to a subclass. That subclass finds the views and passes them into the constructor
 * here, which stores each in a final field. It must also implement setViewModel.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM;

public abstract class FragmentEditNoteBinding extends ViewDataBinding {
  /**
   * Written by the subclass's setViewModel and read by its bindings and listeners.
   */
  protected NoteEditFragVM mViewModel;

  public final EditText mEditName;

  public final EditText mEditNote;

  public final ImageView mMenuImage;

  public final Guideline mGuideline;

  public final View mDividerLine;

  public final ConstraintLayout mRootLayout;

  public final EditText mEditAuthor;

  public final ContentLoadingProgressBar mProgressBar;

  public final EditText mEditUrl;

  /**
   * _localFieldCount goes straight to ViewDataBinding as the number of observable slots that the
   * subclass will register.
   */
  protected FragmentEditNoteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText mEditName, EditText mEditNote, ImageView mMenuImage, Guideline mGuideline,
      View mDividerLine, ConstraintLayout mRootLayout, EditText mEditAuthor,
      ContentLoadingProgressBar mProgressBar, EditText mEditUrl) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mEditName = mEditName;
    this.mEditNote = mEditNote;
    this.mMenuImage = mMenuImage;
    this.mGuideline = mGuideline;
    this.mDividerLine = mDividerLine;
    this.mRootLayout = mRootLayout;
    this.mEditAuthor = mEditAuthor;
    this.mProgressBar = mProgressBar;
    this.mEditUrl = mEditUrl;
  }

  public abstract void setViewModel(@Nullable NoteEditFragVM viewModel);
}
