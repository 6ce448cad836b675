/*
 * Holds a row's view together with its data binding, which getBinding returns cast to whatever
 * binding type the caller expects.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    private ViewDataBinding binding;

    public SimpleViewHolder(View itemView, ViewDataBinding binding) {
        super(itemView);
        this.binding = binding;
    }

    public <V extends ViewDataBinding> V getBinding() {
        return (V) binding;
    }
}
