/*
 * RecyclerView adapter for download-queue rows. Each bind sets the entry on the row's data
 * binding, fills in the site name from the file name, and picks a status icon and status text from
 * the entry. Entries with isDone show three counters; other entries show a state label chosen by
 * the value of getTotalPages. Every row binding also gets the shared DLMgrViewModel.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.ListItemDlQueueBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class DLQueueAdapter extends BaseRecyclerAdapter<DLQueueData, DLQueueViewHolder> {

    private final boolean fromActivity;
    private final DLMgrViewModel viewModel;

    public DLQueueAdapter(DLMgrViewModel viewModel, boolean fromActivity) {
        // Passes null to the base adapter, so the list starts without items.
        super(null);
        this.viewModel = viewModel;
        this.fromActivity = fromActivity;
    }

    private void bindStatusText(TextView v, DLQueueData queueData) {
        if (queueData.isDone()) {
            // Done entries show priority, position and progress as bold coloured spans joined by "
            // / ". For example, 3, 5 and 1 give "3 / 5 / 1".
            String echo = "<b><font color=\'#01DF01\'>" + queueData.priority + "</font></b>" + " / " + "<b><font color=\'#FF8000\'>" + queueData.position + "</font></b>" + " / " + "<b><font color=\'#FF0000\'>" + queueData.progress + "</font></b>";
            v.setText(ToolUtils.toSpanned(echo));
        } else {
            int status = queueData.getTotalPages();
            switch (status) {
                // -1 shows the save path when one is set, or the failed label when the path is
                // empty or null.
                case -1: {
                    String path = queueData.getSavePath();
                    if (TextUtils.isEmpty(path)) {
                        v.setText(R.string.label_download_failed);
                    } else {
                        v.setText(queueData.getSavePath());
                    }
                    break;
                }
                // Values outside -1 to 3 match no case and leave the text unchanged.
                case 3: {
                    v.setText(R.string.label_download_completed);
                    break;
                }
                case 2: {
                    v.setText(R.string.label_download_paused);
                    break;
                }
                case 1: {
                    v.setText(R.string.label_download_running);
                    break;
                }
                case 0: {
                    v.setText(R.string.label_download_idle);
                }
            }
        }
    }

    private void bindStatusIcon(Context context, TextView v, int status) {
        Drawable icon;
        // Only -1 and 2 get an icon: a red-tinted error icon and a grey-tinted paused icon, both
        // resolved from theme attributes. 3 and all other values clear the drawables, which
        // matters because rows are reused.
        switch (status) {
            case -1: {
                int res = UiUtils.resolveThemeResourceId(context, R.attr.ic_error_18dp);
                icon = UiUtils.getTintedDrawable(context, res, R.color.m_red_500);
                v.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                break;
            }
            case 3: {
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            }
            case 2: {
                int res = UiUtils.resolveThemeResourceId(context, R.attr.ic_paused_18dp);
                icon = UiUtils.getTintedDrawable(context, res, R.color.m_grey_500);
                v.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                break;
            }
            default: {
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected void onBindViewHolder(DLQueueViewHolder holder, DLQueueData item, int realPosition, int payloadSize) {
        Context context = holder.getContext();
        holder.getBinding().setQueueData(item);
        holder.getBinding().succeedView.setText(PluginsHelper.getInstance(context).getNovelSiteName(item.getFileName(), false));
        // The icon is chosen from getTotalPages even for entries with isDone, while the status
        // text for those entries ignores it.
        bindStatusIcon(context, holder.getBinding().failedView, item.getTotalPages());
        bindStatusText(holder.getBinding().percentView, item);
        holder.touchDelegate.apply();
    }

    @Override
    protected DLQueueViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ListItemDlQueueBinding binding = ListItemDlQueueBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The view model is set once for each created holder, so the row layout's bindings can
        // reach it.
        binding.setViewModel(viewModel);
        return new DLQueueViewHolder(binding);
    }
}
