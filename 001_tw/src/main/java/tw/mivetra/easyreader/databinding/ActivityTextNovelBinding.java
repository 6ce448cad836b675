/*
 * Holds the views of a layout rooted in a DrawerLayout: two toolbars, a search field and result
 * text, a fragment container, a navigation view, and four nested bindings for included layouts. It
 * declares no bindable variables. The concrete subclass fills every field through the constructor,
 * and each field is final, so it is fixed once built.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.navigation.NavigationView;

import tw.mivetra.easyreader.ui.widget.SearchEditText;

public abstract class ActivityTextNovelBinding extends ViewDataBinding {
  public final DrawerLayout drawerLayout;

  public final FragmentContainerView fragmentContainer;

  /**
   * adsBottomBinding and adsTopBinding share the IncludeAdsBinding type and differ only in which
   * binding slot the subclass passes for each.
   */
  public final IncludeAdsBinding adsBottomBinding;

  public final IncludeAdsBinding adsTopBinding;

  public final IncludeNovelNavHelpBinding navHelpBinding;

  public final IncludeNovelOpPanelBinding opPanelBinding;

  /**
   * In the subclass this is slot 1, the parent that holds all four included layouts.
   */
  public final ConstraintLayout contentLayout;

  public final NavigationView navView;

  public final SearchEditText searchField;

  public final TextView searchResult;

  public final Toolbar searchToolbar;

  public final Toolbar toolbar;

  protected ActivityTextNovelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, FragmentContainerView fragmentContainer,
      IncludeAdsBinding adsBottomBinding, IncludeAdsBinding adsTopBinding,
      IncludeNovelNavHelpBinding navHelpBinding, IncludeNovelOpPanelBinding opPanelBinding,
      ConstraintLayout contentLayout, NavigationView navView, SearchEditText searchField,
      TextView searchResult, Toolbar searchToolbar, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.adsBottomBinding = adsBottomBinding;
    this.adsTopBinding = adsTopBinding;
    this.navHelpBinding = navHelpBinding;
    this.opPanelBinding = opPanelBinding;
    this.contentLayout = contentLayout;
    this.navView = navView;
    this.searchField = searchField;
    this.searchResult = searchResult;
    this.searchToolbar = searchToolbar;
    this.toolbar = toolbar;
  }
}
