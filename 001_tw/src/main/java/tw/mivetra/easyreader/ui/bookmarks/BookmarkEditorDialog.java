/*
 * A dialog for attaching a note to a bookmark. It shows a summary built from the section name in
 * its arguments, plus a progress line when progress is non-zero. It has a text field for the note
 * and requests the soft keyboard once shown. OK trims the typed text and passes it to the
 * registered listener. Close only dismisses.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.UiUtils;

public class BookmarkEditorDialog extends DialogFragment {

    private EditText descriptionInput;
    private TextView summaryView;

    /**
     * While null, OK just dismisses without reporting the text.
     */
    private OnBookmarkEditorDoneListener doneListener = null;

    public void setOnDoneListener(OnBookmarkEditorDoneListener listener) {
        this.doneListener = listener;
    }

    public interface OnBookmarkEditorDoneListener {
        void onDone(String desc);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The arguments bundle must be supplied before showing, because it is read without a null
        // check.
        Bundle args = getArguments();
        String section = args.getString("tw.mivetra.easyreader.NAME");
        int progress = args.getInt("tw.mivetra.easyreader.EXTRA_PROGRESS", 0);

        LayoutInflater inf = LayoutInflater.from(activity);
        View view = inf.inflate(R.layout.dialog_bookmark_editor, null);
        builder.setView(view);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (doneListener != null) {
                    // Surrounding whitespace is removed, so "  ok " yields "ok". An empty field
                    // yields an empty string, not null.
                    String desc = descriptionInput.getText().toString().trim();
                    doneListener.onDone(desc);
                }
            }
        });

        builder.setNegativeButton(R.string.btn_close, null);

        summaryView = (TextView) UiUtils.findView(view, R.id.summary);

        // Progress 0 means no progress line. For example, section "Ch 3" with progress 45 becomes
        // "Ch 3", a newline, the progress label, then ": 45 %".
        if (progress != 0) {
            section += "\n" + getString(R.string.label_readlog_progress) + ": " + progress + " %";
        }

        summaryView.setText(section);
        summaryView.clearFocus();

        // The input is looked up by its view tag, not by an id.
        descriptionInput = view.findViewWithTag("description");

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested only after the window is showing, since a view that is
                // not yet shown cannot take input. SHOW_IMPLICIT lets the system ignore the
                // request.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(descriptionInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return dialog;
    }

}
