/*
 * Shows NovelCategory rows from the list_item_category layout using data binding.
 * createItemViewHolder inflates the binding and gives it the shared CategoriesViewModel once per
 * holder. bindItem later only swaps in the category, reading the binding back from the holder's
 * root view.
 */
package tw.mivetra.easyreader.ui.sites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import butterknife.Bind;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.databinding.ListItemCategoryBinding;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class CategoriesAdapter extends MyRecyclerAdapter<NovelCategory, CategoriesAdapter.MyViewHolder> {

    private CategoriesViewModel viewModel;

    CategoriesAdapter(CategoriesViewModel viewModel) {
        super(false);
        this.viewModel = viewModel;
    }

    /**
     * The text size is read from the list-menu preference when the holder is built, so a changed
     * preference reaches only holders created afterwards.
     */
    static class MyViewHolder extends MyRecyclerViewHolder<NovelCategory> {

        @Bind(R.id.title) TextView view;

        public MyViewHolder(View itemView) {
            super(itemView);

            int size = PrefsUtils.getListMenuTextSize(itemView.getContext());
            view.setTextSize(UiUtils.getInsetWidth18(size));
        }
    }

    @Override
    protected void bindItem(MyViewHolder holder, NovelCategory novel, int position) {
        // This works because the root view was inflated through DataBindingUtil in
        // createItemViewHolder, which attached the binding to it.
        ListItemCategoryBinding binding = DataBindingUtil.getBinding(holder.itemView);
        binding.setCategory(novel);
    }

    @Override
    protected MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ListItemCategoryBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_category, parent, false);
        binding.setViewModel(viewModel);
        return new MyViewHolder(binding.getRoot());
    }
}
