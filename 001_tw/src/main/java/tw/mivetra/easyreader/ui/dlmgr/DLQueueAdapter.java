/*
 * Binds download queue rows to list items through data binding, and sets the shared DLMgrViewModel
 * on every item binding. The static helpers turn a row's counts or status into status text and a
 * leading icon, and widen a view's touch area. Title, subtitle and summary sizes follow the list
 * font size preference, which is read again on each bind.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.ListItemDlQueueBinding;
import tw.mivetra.easyreader.ui.widget.SimpleRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.SimpleViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class DLQueueAdapter extends SimpleRecyclerAdapter<DLQueueData> {

    private DLMgrViewModel viewModel;

    DLQueueAdapter(DLMgrViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Active rows show completed, pending and failed counts as bold HTML with one font color per
     * count. For example, counts of 5, 2 and 1 render as "5 / 2 / 1".
     */
    public static void bindStatusText(TextView tv, DLQueueData d) {
        if (d.isActive()) {
            tv.setText(ToolUtils.fromHtml("<b><font color='#01DF01'>" + d.completedCount
                    + "</font></b> / <b><font color='#FF8000'>"
                    + d.pendingCount
                    + "</font></b> / <b><font color='#FF0000'>" + d.failedCount + "</font></b>"));


        } else {

            // Status -1 shows the stored error message, or the generic failed label when that
            // message is empty. Statuses 0 to 3 map to idle, running, paused and completed, and
            // any other value leaves the text as it was.
            int status = d.getStatus();

            switch (status) {
                case -1:
                    if (TextUtils.isEmpty(d.getErrorMessage()))
                        tv.setText(R.string.label_download_failed);
                    else
                        tv.setText(d.getErrorMessage());
                    break;
                case 0:
                    tv.setText(R.string.label_download_idle);
                    break;
                case 1:
                    tv.setText(R.string.label_download_running);
                    break;
                case 2:
                    tv.setText(R.string.label_download_paused);
                    break;
                case 3:
                    tv.setText(R.string.label_download_completed);
                    break;
            }

        }
    }

    /**
     * Only -1 and 2 get an icon, resolved from a theme attribute and tinted with m_red_500 or
     * m_grey_500. Every other status clears all compound drawables, so a recycled view drops an
     * earlier icon.
     */
    public static void bindStatusIcon(TextView iconView, int status) {
        switch (status) {
            case -1:
                int res = UiUtils.getAttrResourceId(iconView.getContext(), R.attr.ic_error_18dp);
                Drawable drawable = UiUtils.getTintedDrawable(iconView.getContext(), res, R.color.m_red_500);
                iconView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            case 2:
                res = UiUtils.getAttrResourceId(iconView.getContext(), R.attr.ic_paused_18dp);
                drawable = UiUtils.getTintedDrawable(iconView.getContext(), res, R.color.m_grey_500);
                iconView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            default:
                iconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
    }

    public static void expandTouchArea(View v, int labelSize) {
        // The runnable is posted to the view's message queue rather than run immediately.
        v.post(new TouchDelegateRunnable(v));
    }

    @Override
    protected void bindItemViewHolder(SimpleViewHolder holder, int pos) {
        // The preference is read on every bind, so a changed font size shows as soon as rows
        // rebind.
        int textSize = PrefsUtils.getListFontSize(holder.itemView.getContext());
        ListItemDlQueueBinding binding = (ListItemDlQueueBinding) holder.getBinding();
        binding.title.setTextSize(UiUtils.getTitleTextSize(textSize));
        binding.subtitle.setTextSize(UiUtils.getSubtitleTextSize(textSize));
        binding.summary.setTextSize(UiUtils.getSummaryTextSize(textSize));

        // Only the row data changes per bind. The view model was set once when the holder was
        // created.
        binding.setData(getItem(pos));
        binding.t();
    }

    @Override
    protected SimpleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Each holder receives the shared view model here, and its binding is kept in the
        // SimpleViewHolder so bindItemViewHolder can fetch it.
        ListItemDlQueueBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.list_item_dl_queue, parent, false);

        binding.setViewModel(viewModel);
        return new SimpleViewHolder(binding.getRoot(), binding);
    }
}
