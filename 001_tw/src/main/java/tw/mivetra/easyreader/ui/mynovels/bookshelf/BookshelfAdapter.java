/*
 * Binds LocalNovelLog entries into bookshelf rows whose bindings share one view model. The static
 * helpers take only a TextView and an entry, so they need no adapter instance. They set the name
 * (marked when the file is in use, highlighted against a search query, and given a folder icon for
 * directories), the location line, and the reading-progress line. On each bind,
 * onBindItemViewHolder reapplies the text sizes from the font-size preference before setting the
 * data.
 */
package tw.mivetra.easyreader.ui.mynovels.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.databinding.ListItemBookshelfBinding;
import tw.mivetra.easyreader.ui.widget.SimpleRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.SimpleViewHolder;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class BookshelfAdapter extends SimpleRecyclerAdapter<LocalNovelLog> {

	BookshelfViewModel viewModel;

	public BookshelfAdapter(BookshelfViewModel viewModel) {
		this.viewModel = viewModel;
	}

	/**
	 * The reading-log title takes priority, with ": N%" added only when its percent is above 0.
	 * Without a title, a read percent above 0 gives, for example, "<label>: 42%". If neither
	 * applies, the view is hidden.
	 */
	public static void bindProgressText(TextView progress, LocalNovelLog one) {
		Context ctx = progress.getContext();
		String progressText = one.readLogTitle;
		if (progressText != null) {
			if (one.readLogPercent > 0) {
				progressText = one.readLogTitle + ": " + one.readLogPercent + "%";
			}
		}
		else if (one.readPercent > 0) {
			progressText = ctx.getString(R.string.label_readlog_progress) + ": " + one.readPercent + "%";
		}

		if (progressText != null) {
			progress.setVisibility(View.VISIBLE);
			progress.setText(progressText);
		}
		else {
			progress.setVisibility(View.GONE);
		}
	}

	public static void bindPathText(TextView path, LocalNovelLog one) {
		// Files show "Google Drive" for drive paths and the absolute parent directory otherwise;
		// entries that are not files show their description.
		if (one.isFile()) {
			if (IOUtils.isGoogleDrivePath(one.path)) {
				path.setText("Google Drive");
			}
			else {
				File file = new File(one.path).getParentFile();
				path.setText(file.getAbsolutePath());
			}
		}
		else {
			path.setText(one.desc);
		}
	}

	public static void bindNameText(TextView name, LocalNovelLog one, String query) {
		String nameText = one.name;
		Context ctx = name.getContext();

		// Drive paths skip the in-use check, so no local File is tested for them.
		if (!IOUtils.isGoogleDrivePath(one.path) &&
				AppUtils.isFileInUse(ctx, new File(one.path))) {
			nameText = " == " + one.name + " == ";
		}

		// A null or whitespace-only query shows the plain name; any other query goes through the
		// search highlighter.
		if (query == null ||
				query.trim().length() == 0) {
			name.setText(nameText, TextView.BufferType.NORMAL);
		}
		else {
			UiUtils.setSearchedText(name, nameText, query);
		}

		Drawable folderDrawable = null;
		if (one.isDir()) {
			int resId = UiUtils.getAttrResId(name.getContext(), R.attr.ic_folder_18dp);
			folderDrawable = UiUtils.getTintedDrawable(name.getContext(), resId, R.color.m_grey_500);
		}
		// Passing null for non-directories clears a folder icon left on a recycled row.
		name.setCompoundDrawablesWithIntrinsicBounds(folderDrawable, null, null, null);
	}

	@Override
	protected SimpleViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ListItemBookshelfBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_bookshelf, parent, false);
		binding.setViewModel(viewModel);
		return new SimpleViewHolder(binding.getRoot(), binding);
	}

	@Override
	protected void onBindItemViewHolder(SimpleViewHolder h, int position) {
		ListItemBookshelfBinding binding = (ListItemBookshelfBinding) h.getBinding();
		// Sizes are reapplied on every bind, so a changed font preference shows up as soon as rows
		// are rebound.
		int fontSize = PrefsUtils.getFontSize(h.itemView.getContext());
		binding.name.setTextSize(UiUtils.getBookshelfNameTextSize(fontSize));
		binding.progress.setTextSize(UiUtils.getBookshelfProgressTextSize(fontSize));
		binding.path.setTextSize(UiUtils.getBookshelfPathTextSize(fontSize));
		binding.setData(getItem(position));
		binding.executePendingBindings();
	}
}
