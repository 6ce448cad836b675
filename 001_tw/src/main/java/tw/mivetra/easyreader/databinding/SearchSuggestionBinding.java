/*
 * Declares the three views of a search suggestion row as final references: a delete icon, a
 * leading icon and a title. A subclass hands them in after locating them, and no variables or
 * observed values are declared.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class SearchSuggestionBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageviewDelete;
    @NonNull
    public final ImageView imageviewIcon;
    @NonNull
    public final TextView textviewTitle;

    protected SearchSuggestionBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageviewDelete, ImageView imageviewIcon, TextView textviewTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageviewDelete = imageviewDelete;
        this.imageviewIcon = imageviewIcon;
        this.textviewTitle = textviewTitle;
    }
}
