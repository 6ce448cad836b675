/*
 * Shows a dialog with one text field, hinted as a chapter count. On OK it parses the text as an
 * int and passes it to the listener set with setListener.
 */
package tw.mivetra.easyreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class NumberInputDialogFrag extends DialogFragment {

	/**
	 * A plain field that is not saved with the fragment, so a recreated dialog has no listener
	 * until setListener is called again. While it is null, OK only closes the dialog.
	 */
	private OnEnterNumberListener listener = null;
	
	public interface OnEnterNumberListener {
		void onNumberEntered(int number);
	}
	
	public NumberInputDialogFrag() {}

	public void setListener(OnEnterNumberListener l) {
		listener = l;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_number_input, null, false);
		final EditText input = (EditText) view.findViewWithTag("number");
		input.setHint(R.string.label_input_chapter_count);
		
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( listener != null ) {
					String num = input.getText().toString();
					// Blank input is dropped. The parse uses the untrimmed text, so " 12" also
					// fails below and is dropped, as are "abc" and values beyond int range.
					if ( num.trim().length() == 0 ) {
						return;
					}
					try {
						listener.onNumberEntered(Integer.parseInt(num));
					} catch(NumberFormatException e) {
						// ignored
						return;
					}
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		
		return builder.create();
	}
}
