/*
 * Shows a dialog for editing a bookmark's description. The caller builds the argument bundle with
 * Builder and creates the dialog through newInstance. onCreateDialog shows the title, a percent
 * label and the current description in a text field. On OK, the typed text and the caller's _data
 * bundle are posted as a Result on the BusHelper event bus, where any subscriber can receive it.
 * Cancel posts nothing.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogBookmarkEditBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public class BookmarkEditDialog extends DialogFragment {

    public BookmarkEditDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle data = this.requireArguments();

        // Despite its name, this variable holds the dialog title. It must be present, or
        // requireNonNull throws.
        String percent = this.requireArguments().getString("_title");
        Objects.requireNonNull(percent);
        // A title whose trimmed length is over 25 is cut to its first 25 characters plus an
        // ellipsis, so a 30-character title becomes 25 characters and "…". The check uses the
        // trimmed length, but the cut is taken from the raw text.
        if (percent.trim().length() > 25) {
            percent = percent.substring(0, 25) + "…";
        }

        // Missing keys read as 0 for the percent and null for the description.
        int bookPercent = data.getInt("_percent");
        String desc = data.getString("_description");

        final DialogBookmarkEditBinding binding = DataBindingUtil
                .inflate(LayoutInflater.from(getContext()), R.layout.dialog_bookmark_edit, null, false);
        binding.setLabel(getString(R.string.dialog_bookmark_edit_label_percent, bookPercent));
        binding.setText(desc);
        // The bindings are applied at once so the text field already holds the description when
        // the dialog shows.
        binding.executePendingBindings();
        // Focus here, together with the visible soft input mode set below, opens the keyboard on
        // the field when the dialog appears.
        binding.textInput.requestFocus();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) ->
                onPositiveClick(binding, data, dialog, which));
        builder.setNegativeButton(R.string.btn_cancel, null);

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.setTitle(percent);
        // Touches outside the dialog do not close it, so only the buttons end it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private static void onPositiveClick(final DialogBookmarkEditBinding binding, final Bundle data,
            DialogInterface dialog, int which) {
        String text = Objects.requireNonNull(binding.textInput.getText()).toString();
        // The caller's _data bundle goes out with the text, so the subscriber receives whatever
        // context the caller supplied through setData.
        Bundle _data = data.getBundle("_data");
        Result result = new Result(text, _data);
        BusHelper.getInstance().post(result);
    }

    /**
     * Builds the argument bundle for newInstance. Fields that were not set are stored as 0 or
     * null.
     */
    public static class Builder {

        private final String title;
        private int percent;
        private String description;
        private Bundle data;

        /**
         * The single argument becomes the dialog title.
         */
        public Builder(String percent) {
            this.title = percent;
        }

        public Bundle build() {
            Bundle args = new Bundle();
            args.putString("_title", title);
            args.putInt("_percent", percent);
            args.putString("_description", description);
            args.putBundle("_data", data);
            return args;
        }

        public Builder setData(Bundle data) {
            this.data = data;
            return this;
        }

        public Builder setDescription(String desc) {
            this.description = desc;
            return this;
        }

        public Builder setPercent(int percent) {
            this.percent = percent;
            return this;
        }
    }

    public static BookmarkEditDialog newInstance(Bundle data) {
        BookmarkEditDialog f = new BookmarkEditDialog();
        f.setArguments(data);
        return f;
    }

    /**
     * The event posted on OK. It carries the entered text, and EventResult holds the caller's
     * data.
     */
    public static class Result extends EventResult {

        private final String text;

        Result(String text, Object data) {
            super(data);
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
