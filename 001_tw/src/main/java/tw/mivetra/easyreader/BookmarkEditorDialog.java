/*
 * Dialog that shows a bookmark's name, adds the reading progress when it is not zero, and collects
 * a description. OK passes the trimmed description to the listener. The listener lives only in a
 * field set through setDoneListener, so after the fragment is recreated it is null until set
 * again, and OK then does nothing but close. The soft keyboard is requested once the dialog
 * appears.
 */
package tw.mivetra.easyreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import tw.mivetra.easyreader.util.UiUtils;

public class BookmarkEditorDialog extends DialogFragment {

	public interface OnBookmarkEditorDoneListener {

		void onDone(String tip);
	}

	private OnBookmarkEditorDoneListener doneListener = null;

	private TextView summaryView;
	private EditText descriptionInput;

	public void setDoneListener(OnBookmarkEditorDoneListener l) {
		doneListener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		Bundle args = getArguments();
		String name = args.getString("tw.mivetra.easyreader.NAME");
		// An absent progress defaults to 0, and 0 means no progress line is added.
		int progress = args.getInt("tw.mivetra.easyreader.EXTRA_PROGRESS", 0);

		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_bookmark_editor, null);
		builder.setView(view);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (doneListener != null) {
					// Trimming means blank input reaches the listener as an empty string, not as
					// whitespace.
					String message = descriptionInput.getText().toString().trim();
					doneListener.onDone(message);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_close, null);

		summaryView = (TextView) UiUtils.findView(view, R.id.summary);
		String summary = name;
		// Example: name "Ch 3" with progress 42 gives "Ch 3", a newline, then the progress label
		// followed by ": 42 %".
		if (progress != 0) {
			summary += "\n" + getString(R.string.label_readlog_progress) + ": " + progress + " %";
		}
		summaryView.setText(summary);
		summaryView.clearFocus();

		// The description field is found by its tag, not by an id.
		descriptionInput = (EditText) view.findViewWithTag("description");

		final Dialog dialog = builder.create();

		// The keyboard is requested on show, once the dialog window exists. SHOW_IMPLICIT lets the
		// system decline the request.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService
						(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(descriptionInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		return dialog;
	}
}
