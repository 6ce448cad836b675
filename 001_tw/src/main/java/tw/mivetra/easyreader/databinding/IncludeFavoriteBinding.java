/*
 * Declares the four icon views of a favorite indicator and its three inputs: a visible flag, a
 * Favorite and a secondary flag. The subclass implements the abstract setters to drive the icons'
 * visibility.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.data.Favorite;

public abstract class IncludeFavoriteBinding extends ViewDataBinding {
  /**
   * Boxed, so an unset value can be null; the subclass treats null as false.
   */
  protected Boolean mVisibleFlag;

  protected Favorite mFavorite;

  protected Boolean mSecondaryFlag;

  public final ImageView badgeView;

  public final ImageView favoriteIcon;

  public final ImageView subscribedIcon;

  public final ImageView updatedIcon;

  protected IncludeFavoriteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView badgeView, ImageView favoriteIcon, ImageView subscribedIcon,
      ImageView updatedIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.badgeView = badgeView;
    this.favoriteIcon = favoriteIcon;
    this.subscribedIcon = subscribedIcon;
    this.updatedIcon = updatedIcon;
  }

  public abstract void setVisibleFlag(Boolean visibleFlag);

  public abstract void setFavorite(Favorite favorite);

  public abstract void setSecondaryFlag(Boolean secondaryFlag);
}
