/*
 * Holds one download-queue row binding. The constructor scales the retry, failed, succeed and
 * percent text from the list-menu text-size preference, and links the pause view to the row layout
 * through a TouchDelegateRunnable.
 */
package tw.mivetra.easyreader.ui.main;

import tw.mivetra.easyreader.databinding.ListItemDlQueueBinding;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

class DLQueueViewHolder extends BaseRecyclerViewHolder<ListItemDlQueueBinding> {
    TouchDelegateRunnable touchDelegate;

    DLQueueViewHolder(ListItemDlQueueBinding binding){
        super(binding);

        // Read once per holder, so a changed preference reaches only holders created afterwards.
        final int menuTextSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        binding.retryView.setTextSize(UiUtils.getSpacingWidth18(menuTextSize));
        binding.failedView.setTextSize(UiUtils.getOffsetWidth16(menuTextSize));
        binding.succeedView.setTextSize(UiUtils.getPaddingWidth12(menuTextSize));
        binding.percentView.setTextSize(UiUtils.getRailWidth12(menuTextSize));

        touchDelegate = new TouchDelegateRunnable(binding.pauseView, binding.layout);
    }
}
