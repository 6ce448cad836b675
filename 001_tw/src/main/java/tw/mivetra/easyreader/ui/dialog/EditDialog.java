/*
 * Asks for text in an AlertDialog and posts what was typed to the event bus as an
 * EditDialog.Result. show adds the initial text and hint to the arguments from buildArguments and
 * shows a DialogFrag. That fragment rebuilds the view from them in createDialogBuilder and opens
 * the soft keyboard. Cancel posts nothing, so listeners see a Result only when ok is pressed.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;

public class EditDialog extends BaseDialog {

	public static class DialogFrag extends AppCompatDialogFragment {

		@Override
		public void show(FragmentManager mgr, String tag) {
			try {  // IllegalStateException while showing is ignored
				super.show(mgr, tag);
			} catch(IllegalStateException ex) {

			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = EditDialog.createDialogBuilder(getActivity(), getArguments());
            Dialog ret = builder.create();
            // show the soft keyboard together with the dialog
            ret.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return ret;
		}

	}

	public EditDialog(int requestCode) {
		super(requestCode);
	}

	public EditDialog(int requestCode, Bundle data) {
		super(requestCode, data);
	}

	public void show(FragmentManager mgr, String data, String hint) {
		Bundle args = buildArguments();
        // Null or empty text is left out, so the field starts empty and shows only the hint.
        if (!TextUtils.isEmpty(data)) {
            args.putString("tw.mivetra.easyreader.EDIT_DATA", data);
        }

        args.putString("tw.mivetra.easyreader.EDIT_HINT", hint);
        DialogFrag df = new DialogFrag();
        df.setArguments(args);
        // Unlike ChoiceDialog, the tag is used as is, so it is null unless setTag was called.
        df.show(mgr, getTag());
	}

	public static class Result {
		public int requestCode;
		public Bundle data;
		public String text;

		public Result(int requestCode, Bundle data, String text) {
			this.requestCode = requestCode;
			this.data = data;
			this.text = text;
		}
	}

	private static AlertDialog.Builder createDialogBuilder(final Activity a, final Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        View v = LayoutInflater.from(a).inflate(R.layout.dialog_editor, null, false);
        final EditText edt = ButterKnife.findById(v, R.id.edit_text);
        String data = args.getString("tw.mivetra.easyreader.EDIT_DATA");
        String hint = args.getString("tw.mivetra.easyreader.EDIT_HINT");
        if (!TextUtils.isEmpty(data)) {
            edt.setText(data);
        }

        edt.setHint(hint);
        edt.requestFocus();
		// Posted rather than called now so it runs once the view is attached. The whole initial
		// text ends up selected, and typing replaces it.
		edt.post(edt::selectAll);
        builder.setView(v);
        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> {
			int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
			Bundle data1 = args.getBundle("tw.mivetra.easyreader.DATA");

			// The text is read when ok is pressed, not when the dialog is built.
			BusHelper.getInstance().post(new Result(requestCode, data1, edt.getText().toString()));
		});
        // A null listener just closes the dialog.
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder;
    }
}
