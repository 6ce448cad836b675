/*
 * Shows a list of string choices in an AlertDialog and posts the picked index to the event bus as
 * a Result. A ChoiceDialog instance only packs arguments. showWithChoice adds the options and
 * initial index to the base Bundle and hands it to a new DialogFrag. That fragment rebuilds the
 * dialog from those arguments in onCreateDialog through createDialogBuilder. The request code and
 * extra data travel inside the arguments and come back in every Result.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.util.BusHelper;

public class ChoiceDialog extends BaseDialog {

	/**
	 * Takes all of its content from its arguments, so it holds no reference back to the
	 * ChoiceDialog that made it.
	 */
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
			return createDialogBuilder(getActivity(), getArguments()).create();
		}
	}
	
	public static class Result {
		Result(int which, int requestCode, Bundle data) {
			this.which = which;
			this.requestCode = requestCode;
			this.data = data;
		}
		public int which;
		public int requestCode;
		public Bundle data;
	}
	
	public ChoiceDialog(int requestCode) {
		super(requestCode);
	}
	
	public ChoiceDialog(int requestCode, Bundle data) {
		super(requestCode, data);
	}
	
	public void show(FragmentManager mgr, String[] choices) {
		// An initial choice of -1 gives a plain list with no radio buttons.
		showWithChoice(mgr, choices, -1);
	}

	public void showWithChoice(FragmentManager mgr, String[] choices, int init) {
		Bundle args = buildArguments();
        args.putStringArray("tw.mivetra.easyreader.CHOICE_OPTIONS", choices);
        args.putInt("tw.mivetra.easyreader.INIT_CHOICE", init);

        DialogFrag df = new DialogFrag();
        df.setArguments(args);
        // The tag is prefixed with _choice_, so with no tag set it becomes "_choice_null".
        df.show(mgr, "_choice_" + getTag());
	}

	private static AlertDialog.Builder createDialogBuilder(final Activity a, final Bundle args) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(a);
        String[] choices = args.getStringArray("tw.mivetra.easyreader.CHOICE_OPTIONS");
        int init = args.getInt("tw.mivetra.easyreader.INIT_CHOICE", -1);
        // With -1, which is also the default when the key is absent, the items are plain taps that
        // close the dialog themselves. Any other value shows radio buttons with that index
        // checked; for example, init 2 checks the third item.
        if (init == -1) {
            builder.setItems(choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
					Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

                    BusHelper.getInstance().post(new Result(which, requestCode, data));
                }
            });
        } else {
            builder.setSingleChoiceItems(choices, init, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Single-choice items do not close the dialog on their own, so it is dismissed
                    // before the pick is posted.
                    dialog.dismiss();
					int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
					Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

                    BusHelper.getInstance().post(new Result(which, requestCode, data));
                }
            });
        }

        return builder;
    }

}
