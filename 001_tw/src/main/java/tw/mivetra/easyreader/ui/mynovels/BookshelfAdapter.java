/*
 * Binds each LocalNovelLog to a bookshelf list row by filling the row's data binding with a
 * location string, a name, a reading-progress subtitle and, for directory entries only, a tinted
 * folder icon. Three private helpers each compute one string from the log, and onBindViewHolder
 * combines their results. Each row binding also holds the adapter's view model. Text sizes come
 * from the list text size preference when a holder is created.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.databinding.ListItemBookshelfBinding;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class BookshelfAdapter extends BaseRecyclerAdapter<LocalNovelLog, BookshelfAdapter.MyViewHolder> {

    private final BookshelfFragVM viewModel;

    BookshelfAdapter(BookshelfFragVM viewModel, LifecycleOwner owner) {
        super(owner);
        this.viewModel = viewModel;
    }

    /**
     * Directories always get an empty string. With a chapter name and pagedProgress 42 the result
     * is "name: 42%". With no chapter name and progress 30 it is the localized label followed by
     * ": 30%". A zero progress with no chapter name gives an empty string.
     */
    private String readProgressText(Context context, LocalNovelLog log) {
        String progressText = null;
        if (!log.isDir()) {
            if (log.lastChaptername != null) {
                if (log.pagedProgress > 0) {
                    progressText = log.lastChaptername + ": " + log.pagedProgress + "%";
                } else {
                    progressText = log.lastChaptername;
                }
            }
            else if (log.progress > 0) {
                progressText = context.getString(R.string.label_readlog_progress) + ": " + log.progress + "%";
            }
        }

        return progressText != null ? progressText : "";
    }

    /**
     * A URI root uses its display path. A file-system root shows its parent's absolute path unless
     * the root itself is app storage. Any other entry checks its parent directory for app storage
     * instead. The empty result is kept for app storage or when there is no parent.
     */
    private String resolveFolderPath(Context context, LocalNovelLog log) {
        String path = "";
        if (log.isRootFolder()) {
            if (IOUtils.isUri(log.path)) {
                path = FileUtils.getDisplayPath(IOUtils.toUri(log.path));
            } else {
                File dir = new File(log.path);
                if (!AppUtils.isAppStorageDir(context, dir)) {
                    File parent = dir.getParentFile();
                    if (parent != null) {
                        path = parent.getAbsolutePath();
                    }
                }
            }
        } else {
            File parent = new File(log.path).getParentFile();
            if (parent != null) {
                if (!AppUtils.isAppStorageDir(context, parent)) {
                    path = parent.getAbsolutePath();
                }
            }
        }

        return path;
    }

    /**
     * Starts from log.name and replaces it only when the path is not a URI and names an app
     * storage directory.
     */
    private String resolveDisplayName(Context context, LocalNovelLog log) {
        String name = log.name;
        if (!IOUtils.isUri(log.path)) {
            File dir = new File(log.path);
            if (AppUtils.isAppStorageDir(context, dir)) {
                name = AppUtils.getDisplayName(dir);
            }
        }

        return name;
    }

    @Override
    protected void onBindViewHolder(MyViewHolder holder, LocalNovelLog log, int position, int payloadCount) {

        holder.getBinding().setNovelLog(log);
        // The folder path string is bound to novelName and the display name to author.
        holder.getBinding().setNovelName(resolveFolderPath(holder.getContext(), log));
        holder.getBinding().setAuthor(resolveDisplayName(holder.getContext(), log));
        holder.getBinding().setSubtitle(readProgressText(holder.getContext(), log));

        Drawable drawable;
        if (log.isDir()) {
            int resId = UiUtils.getAttrResId(holder.getContext(), R.attr.ic_folder_18dp);
            drawable = UiUtils.getTintedDrawable(holder.getContext(), resId, R.color.m_grey_500);
        } else {
            drawable = null;
        }
        // Passing null clears the icon, so a recycled holder does not keep a folder icon from an
        // earlier directory row.
        holder.getBinding().countText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

    }

    @Override
    protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        final ListItemBookshelfBinding binding = ListItemBookshelfBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The view model is set once, when the binding is created, not on each bind.
        binding.setBookshelfViewModel(viewModel);
        return new MyViewHolder(binding);
    }

    static class MyViewHolder extends BaseRecyclerViewHolder<ListItemBookshelfBinding> {

        public MyViewHolder(ListItemBookshelfBinding binding) {
            super(binding);
            // The preference is read only here, so holders that already exist keep their earlier
            // sizes.
            int textSize = PrefsHelper.getInstance(getContext()).getListTextSize();
            binding.titleText.setTextSize(UiUtils.getInsetWidth18(textSize));
            binding.countText.setTextSize(UiUtils.getOffsetWidth12(textSize));
            binding.subtitleText.setTextSize(UiUtils.getOffsetWidth14(textSize));
        }
    }

}
