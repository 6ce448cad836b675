/*
 * Declares the main screen's binding: a fragment container, a row of tool buttons and a toolbar.
 * It has three variables: the activity, which receives the More click; a sparse array of titles
 * keyed by the selected tool button id; and the view model that supplies selection, badge and
 * visibility state.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.main.MainViewModel;

public abstract class ActivityMainBinding extends ViewDataBinding {
  public final FragmentContainerView fragmentContainer;

  /**
   * Located by id and given no click listener or selection state.
   */
  public final LinearLayout toolBtnContainer;

  public final LinearLayout toolBtnDlMgr;

  public final LinearLayout toolBtnMore;

  public final LinearLayout toolBtnMysites;

  public final LinearLayout toolBtnNovels;

  public final LinearLayout toolBtnRecent;

  public final Toolbar toolbar;

  protected MainActivity mActivity;

  /**
   * Keys are tool button view ids; a missing key gives a null toolbar title.
   */
  protected SparseArray<String> mTitles;

  protected MainViewModel mViewModel;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer, LinearLayout toolBtnContainer,
      LinearLayout toolBtnDlMgr, LinearLayout toolBtnMore, LinearLayout toolBtnMysites,
      LinearLayout toolBtnNovels, LinearLayout toolBtnRecent, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolBtnContainer = toolBtnContainer;
    this.toolBtnDlMgr = toolBtnDlMgr;
    this.toolBtnMore = toolBtnMore;
    this.toolBtnMysites = toolBtnMysites;
    this.toolBtnNovels = toolBtnNovels;
    this.toolBtnRecent = toolBtnRecent;
    this.toolbar = toolbar;
  }

  public abstract void setActivity(MainActivity activity);

  public abstract void setTitles(SparseArray<String> titles);

  public abstract void setViewModel(MainViewModel viewModel);
}
