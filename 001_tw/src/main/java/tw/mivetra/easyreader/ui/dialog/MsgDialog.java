/*
 * Shows a message with a single ok button and reports nothing back. show puts the message into the
 * arguments from buildArguments and shows a DialogFrag. That fragment rebuilds the AlertDialog
 * from those arguments in createDialogBuilder.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;

public class MsgDialog extends BaseDialog {

    public MsgDialog() {
        // Request code 0 and no extra data. No result is posted, so neither value is ever read
        // back.
        super(0);
    }

	public static class DialogFrag extends AppCompatDialogFragment {

        @Override
        public void show(FragmentManager mgr, String tag) {
            try {  // IllegalStateException while showing is ignored
                super.show(mgr, tag);
            } catch (IllegalStateException ex) {
                
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialogBuilder(getActivity(), getArguments()).create();
        }
	}
	
	public void show(FragmentManager mgr, String msg) {
        Bundle args = buildArguments();
        args.putString("tw.mivetra.easyreader.MESSAGES", msg);

        DialogFrag df = new DialogFrag();
        df.setArguments(args);
        // The tag is null unless setTag was called first.
        df.show(mgr, getTag());
	}

    private static AlertDialog.Builder createDialogBuilder(final Activity a, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        String title = args.getString("tw.mivetra.easyreader.TITLE", null);
        builder.setMessage(args.getString("tw.mivetra.easyreader.MESSAGES"));
        if (title != null) {
            builder.setTitle(title);
        }
        // A null listener means ok just closes the dialog.
        builder.setPositiveButton(R.string.btn_ok, null);
        return builder;
    }
}
