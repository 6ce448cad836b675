/*
 * Bottom-sheet menu dialog: subclasses provide a list of BottomSheetItemData and handle the
 * selected item. onViewCreated fills a RecyclerView with those items, and their taps travel
 * through BottomSheetAdapter and menuListener to onMenuItemSelected. The sheet is sized once the
 * activity's decor view is attached to a window, either at once or through attachListener, which
 * onDestroyView removes again.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.BsItemBinding;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * <div class="funcdesc">
 * 以 bottom sheet 方式顯示的 dialog
 * </div>
 */
public abstract class BSDialog extends BottomSheetDialogFragment {
    public static final String TAG = BSDialog.class.getSimpleName();

    /**
     * Forwards taps from the adapter to the subclass's onMenuItemSelected.
     */
    private final OnBottomMenuListener menuListener = this::onMenuItemSelected;
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        /**
         * 在 view 有 insets 後才調整 bottom sheet view
         *
         * @param view 代表對話框的 view
         */
        @Override
        public void onViewAttachedToWindow(View view) {
            // The view received here is the decor view, since that is where onViewCreated
            // registers this listener.
            adjustBottomSheet(view);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // do nothing
        }
    };

    interface OnBottomMenuListener {
        void onMenuItem(BottomSheetItemData item);
    }

    private static class BottomSheetItem extends RecyclerView.ViewHolder {
        private final BsItemBinding binding;

        BottomSheetItem(BsItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            PrefsHelper prefs = PrefsHelper.getInstance(binding.getRoot().getContext());
            int v = prefs.getCurMenuTextSize();
            binding.titleView.setTextSize(UiUtils.getDoubledWidth14(v));
        }

        void bind(BottomSheetItemData data) {
            // An icon resource of 0 means no icon, and the view is set to GONE so it takes no
            // space.
            if (data.iconRes == 0) {
                binding.iconView.setVisibility(View.GONE);
            } else {
                binding.iconView.setVisibility(View.VISIBLE);
                binding.iconView.setImageResource(data.iconRes);
            }
            binding.titleView.setText(data.text);
        }
    }

    private static class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetItem> {
        private final List items;
        private final OnBottomMenuListener listener;

        BottomSheetAdapter(List items, OnBottomMenuListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public BottomSheetItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BsItemBinding binding = BsItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new BottomSheetItem(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull BottomSheetItem holder, int position) {
            // The raw list is cast per item, so any element that isn't a BottomSheetItemData fails
            // here with ClassCastException.
            BottomSheetItemData item = (BottomSheetItemData) items.get(position);
            holder.bind(item);
            holder.binding.executePendingBindings();
            // The listener is set on each bind, so a recycled holder reports the item it currently
            // shows, not an earlier one.
            holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onItemClicked(BottomSheetItemData item, View view) {
            this.listener.onMenuItem(item);
        }
    }

    public static class BottomSheetItemData {
        private final int itemId;
        private final int iconRes;
        private final String text;

        public BottomSheetItemData(int menuItemId, int iconRes, String text) {
            this.itemId = menuItemId;
            this.iconRes = iconRes;
            this.text = text;
        }

        public int getItemId() {
            return itemId;
        }
    }

    /**
     * <div class="funcdesc">
     * 設定 bottom sheet：<br>
     * 1. 限制高度<br>
     * 2. 讓頂部在 screen height - action bar 這個位置後才開始顯示<br>
     * 3. 此設定須在有 insets (簡單說就是此 view attach 到一 window 後) 之後才調整效果才能看到<br>
     * </div>
     *
     * @param bsView 對話框的 view
     */
    private void adjustBottomSheet(View bsView) {
        // Example: with a usable height of 1800 px the peek height is 1200 px, and if the action
        // bar size resolves to 168 px the sheet is capped at 1632 px.
        int height = UiUtils.getUsableScreenHeight(getActivity());
        WindowInsetsCompat wic = ViewCompat.getRootWindowInsets(bsView);
        // The bottom-sheet behavior belongs to the parent of this fragment's view, not to the view
        // itself.
        BottomSheetBehavior bsb = BottomSheetBehavior.from((View) getView().getParent());

        bsb.setPeekHeight(height * 2 / 3);
        // Without root insets only the peek height is set; the height cap and skip-collapsed are
        // not applied.
        if (wic != null) {
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;

            // If the theme lacks actionBarSize, actionBarHeight stays 0 and the cap equals the
            // full usable height.
            if (getActivity().getTheme().resolveAttribute(
                    R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data,
                        getResources().getDisplayMetrics()
                );
            }

            // The material version here has no setMaxHeight: the sheet is capped once laid out.
            View sheet = (View) getView().getParent();
            int maxHeight = height - actionBarHeight;
            // Posting defers the check until after layout, when the sheet has a measured height to
            // compare against the cap.
            sheet.post(() -> { if (sheet.getHeight() > maxHeight) { sheet.getLayoutParams().height = maxHeight; sheet.requestLayout(); } });
            // Skipping the collapsed state makes a downward drag hide the sheet instead of
            // stopping at the peek height.
            bsb.setSkipCollapsed(true);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View decor = getActivity().getWindow().getDecorView();
        // Removing the listener keeps a later attach from calling adjustBottomSheet, which reads
        // getView, after this fragment's view is gone.
        decor.removeOnAttachStateChangeListener(attachListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View decor = getActivity().getWindow().getDecorView();
        // If the decor is already attached, its insets exist and the sheet can be adjusted
        // immediately.
        if (decor.isAttachedToWindow()) {
            adjustBottomSheet(decor);
        } else {
            decor.addOnAttachStateChangeListener(attachListener);
        }

        setupList(view.findViewById(R.id.recycler_view));
    }

    /**
     * Read once when the list is set up; later changes to the returned list are not reported to
     * the adapter.
     */
    protected abstract List getMenuItems();

    protected abstract void onMenuItemSelected(BottomSheetItemData item);

    private void setupList(RecyclerView view) {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        view.setLayoutManager(llm);
        view.setHasFixedSize(true);
        view.setAdapter(new BottomSheetAdapter(getMenuItems(), menuListener));
    }
}
