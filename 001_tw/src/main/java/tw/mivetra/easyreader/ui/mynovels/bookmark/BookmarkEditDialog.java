/*
 * Lets the user edit a bookmark description in an alert dialog built from arguments packed by
 * Builder. Builder writes a title, percent, description and a data bundle under fixed keys, and
 * onCreateDialog reads them back. When OK is pressed, the typed text and that data bundle are
 * posted as a Result on the shared bus; Cancel posts nothing.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogBookmarkEditBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public class BookmarkEditDialog extends DialogFragment {

    /**
     * The title is required by the constructor. Percent defaults to 0, and description and data
     * stay null if they are not set.
     */
    public static class Builder {

        private final String title;
        private int percent;
        private String description;
        private Bundle data;

        public Builder(String title) {
            this.title = title;
        }

        /**
         * These keys must match the ones read in onCreateDialog.
         */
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

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPercent(int percent) {
            this.percent = percent;
            return this;
        }

    }

    public static class Result extends EventResult {

        private final String text;

        /**
         * Carries the bundle given to Builder.setData back to whoever receives the event.
         */
        Result(String text, Object data) {
            super(data);
            this.text = text;
        }

        public String getText() {
            return text;
        }

    }

    public static BookmarkEditDialog newInstance(Bundle args) {
        BookmarkEditDialog dlg = new BookmarkEditDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // Throws if the title is missing. A title longer than 25 characters after trimming is cut:
        // a 30-character title becomes its first 25 characters plus an ellipsis. The cut counts
        // untrimmed characters, so leading spaces use up part of the 25.
        String t = Objects.requireNonNull(args.getString("_title"));
        if (t.trim().length() > 25) {
            t = t.substring(0, 25) + "\u2026";
        }
        final String title = t;

        final int percent = args.getInt("_percent");
        final String desc = args.getString("_description");

        DialogBookmarkEditBinding b = DataBindingUtil.inflate(LayoutInflater.from(getContext()),
                R.layout.dialog_bookmark_edit, null, false);
        b.setPercentLabel(getString(R.string.dialog_bookmark_edit_label_percent, percent));
        b.setDescription(desc);
        // Applies the bindings now, so the label and description are in the views before focus is
        // requested and the dialog is built.
        b.executePendingBindings();
        b.descriptionInput.requestFocus();


        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setView(b.getRoot());
        // The text is read when OK is pressed, not when the dialog was built.
        adb.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            CharSequence text = b.descriptionInput.getText();
            String text2 = Objects.requireNonNull(text).toString();
            BusHelper.getInstance().post(new Result(text2, args.getBundle("_data")));
        });
        adb.setNegativeButton(R.string.btn_cancel, null);

        AlertDialog dialog = adb.create();
        Window w = dialog.getWindow();
        if (w != null) {
            // Opens the keyboard with the dialog, because the description field already has focus.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.setTitle(title);
        // A stray tap outside cannot close the dialog and discard the typed text.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
