/*
 * Holds the name text view of a category list row and its category and CategoriesViewModel
 * variables; the concrete subclass's setters store each value, mark it dirty and request a rebind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.ui.sites.CategoriesViewModel;

public abstract class ListItemCategoryBinding extends ViewDataBinding {
    protected CategoriesViewModel viewModel;
    protected NovelCategory category;

    public final TextView nameView;

    protected ListItemCategoryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView nameView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameView = nameView;
    }

    public abstract void setViewModel(CategoriesViewModel viewModel);

    public abstract void setCategory(NovelCategory category);

}
