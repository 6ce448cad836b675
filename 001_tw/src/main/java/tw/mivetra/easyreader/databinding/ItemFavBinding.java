/*
 * Declares the abstract binding for a favourites row: ten view handles, one of them an included
 * layout's binding, and five bindable variables whose setters a subclass implements. Callers
 * inflate item_fav through a static inflate method and then set favNote, title, subtitle, url and
 * viewModel. Only favNote and viewModel have getters here; title, subtitle and url can be set but
 * not read back through this class.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;

/**
 * Binding for the favourites row. favoriteInclude is the binding of an included layout, not a view.
 */
public abstract class ItemFavBinding extends ViewDataBinding {
  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final TextView authorView;

  @NonNull
  public final TextView countView;

  @NonNull
  public final IncludeFavoriteBinding favoriteInclude;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final TextView tagView;

  @NonNull
  public final TextView dateView;

  @NonNull
  public final ImageView menuIcon;

  @Bindable
  protected FavNote mFavNote;

  @Bindable
  protected String mTitle;

  @Bindable
  protected String mSubtitle;

  @Bindable
  protected String mUrl;

  @Bindable
  protected FavsFragVM mViewModel;

  /**
   * Views are passed in layout order. tvFav (favoriteInclude) is the binding of the included layout.
   */
  protected ItemFavBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView cover, IncludeFavoriteBinding tvFav, LinearLayout tvRoot, ImageView vMenu,
      TextView tvName, TextView tvAuthor, TextView tvTag, TextView tvStatus, TextView tvUpd,
      TextView tvCount) {
    super(_bindingComponent, _root, _localFieldCount);
    // Parameters fill fields by role, not by name: cover fills coverImage, tvRoot fills
    // rootLayout, vMenu fills menuIcon and tvUpd fills dateView. tvName, tvAuthor, tvTag, tvStatus
    // and tvCount fill the matching xView fields.
    this.coverImage = cover;
    this.authorView = tvAuthor;
    this.countView = tvCount;
    this.favoriteInclude = tvFav;
    this.nameView = tvName;
    this.rootLayout = tvRoot;
    this.statusView = tvStatus;
    this.tagView = tvTag;
    this.dateView = tvUpd;
    this.menuIcon = vMenu;
  }

  public abstract void setFavNote(@Nullable FavNote favNote);

  @Nullable
  public FavNote getFavNote() {
    return mFavNote;
  }

  public abstract void setTitle(@Nullable String title);

  public abstract void setSubtitle(@Nullable String subtitle);

  public abstract void setUrl(@Nullable String url);

  public abstract void setViewModel(@Nullable FavsFragVM viewModel);

  @Nullable
  public FavsFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default binding component; the four-argument overload lets a caller supply its own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated row is added to root, or root only supplies layout
    // parameters.
    return ViewDataBinding.<ItemFavBinding>inflateInternal(inflater, R.layout.item_fav, root, attachToRoot, component
        );
  }
}
