/*
 * Declares the view handles for the paged-text novel screen: a drawer, a root layout, two
 * toolbars, a search field with its result text, a navigation view, a pager, and four included
 * sub-bindings for two ad slots, an operation panel and navigation help. Each handle is final and
 * is filled once by the constructor from views a subclass supplies.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import tw.mivetra.easyreader.ui.widget.MyViewPager;
import tw.mivetra.easyreader.ui.widget.SearchEditText;

public abstract class ActivityPagedTextNovelBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * primaryAdsBinding and secondaryAdsBinding use one include type, and only the slot a subclass
   * passes for each distinguishes them.
   */
  @NonNull
  public final IncludeAdsBinding primaryAdsBinding;

  @NonNull
  public final IncludeAdsBinding secondaryAdsBinding;

  @NonNull
  public final IncludeNovelNavHelpBinding navHelpBinding;

  @NonNull
  public final IncludeNovelOpPanelBinding opPanelBinding;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final SearchEditText searchField;

  @NonNull
  public final TextView searchResultText;

  @NonNull
  public final Toolbar searchToolbar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final MyViewPager viewPager;

  /**
   * _localFieldCount is passed unchanged to ViewDataBinding as the number of observed slots. Each
   * view arrives already cast and is stored in the order of the parameters.
   */
  protected ActivityPagedTextNovelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, IncludeAdsBinding primaryAdsBinding,
      IncludeAdsBinding secondaryAdsBinding, IncludeNovelNavHelpBinding navHelpBinding,
      IncludeNovelOpPanelBinding opPanelBinding, ConstraintLayout rootLayout,
      NavigationView navigationView, SearchEditText searchField, TextView searchResultText,
      Toolbar searchToolbar, Toolbar toolbar, MyViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.primaryAdsBinding = primaryAdsBinding;
    this.secondaryAdsBinding = secondaryAdsBinding;
    this.navHelpBinding = navHelpBinding;
    this.opPanelBinding = opPanelBinding;
    this.rootLayout = rootLayout;
    this.navigationView = navigationView;
    this.searchField = searchField;
    this.searchResultText = searchResultText;
    this.searchToolbar = searchToolbar;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }
}
