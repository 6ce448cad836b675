/*
 * Shows a message with up to three buttons and posts which one was pressed to the event bus as a
 * ConfirmDialog.Result. showWithButtons stores the message, plus every button label id other than
 * -1, in the arguments from buildArguments. DialogFrag later rebuilds the AlertDialog from them in
 * createDialogBuilder. Missing positive and negative labels fall back to the ok and cancel
 * strings, and the neutral button appears only when a label was stored.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;

public class ConfirmDialog extends BaseDialog {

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

	/**
	 * Uses request code 0 and no extra data.
	 */
	public ConfirmDialog() {
		super(0);
	}

	public ConfirmDialog(int requestCode) {
		super(requestCode);
	}

	public ConfirmDialog(int requestCode, Bundle data) {
		super(requestCode, data);
	}

	public void show(FragmentManager mgr, String message) {
		// Passing -1 for every button leaves all label keys out, so the dialog shows the default
		// ok and cancel buttons and no neutral button.
		showWithButtons(mgr, -1, -1, -1, message);
	}

	public void showWithButtons(FragmentManager mgr, int neutral, int postive, int negative, String message) {
		Bundle args = super.buildArguments();
        args.putString("tw.mivetra.easyreader.MESSAGES", message);
        if (postive != -1)
            args.putInt("_postive", postive);
        if (neutral != -1) {
            args.putInt("_neutral", neutral);
        }
        if (negative != -1)
            args.putInt("_negative", negative);
        DialogFrag df = new DialogFrag();
        df.setArguments(args);
        df.show(mgr, "_confirm_" + getTag());
	}

	private static AlertDialog.Builder createDialogBuilder(final Activity a, final Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setMessage(args.getString("tw.mivetra.easyreader.MESSAGES"));
        int neutral = args.getInt("_neutral", -1);
        int positive = args.getInt("_postive", R.string.btn_ok);
        int negative = args.getInt("_negative", R.string.btn_cancel);

        builder.setPositiveButton(positive, (dialog, which) -> {
			int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
			Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

			BusHelper.getInstance().post(new Result(requestCode, data, true));
		});
        if (neutral != -1) {
			builder.setNeutralButton(neutral, (dialog, which) -> {
				int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
				Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

				BusHelper.getInstance().post(new Result (requestCode, data, false, true));
			});
        }
        // Only a stored label of 0 hides the negative button. A -1 is never stored, so it falls
        // back to the cancel string.
        if (negative != 0) {
        	builder.setNegativeButton(negative, (dialog, which) -> {
				int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
				Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

				BusHelper.getInstance().post(new Result (requestCode, data, false));
			});
        }
        return builder;
	}

	/**
	 * Positive button gives positive=true; neutral button gives neutral=true with positive=false;
	 * negative button gives both false.
	 */
	public static class Result {
		public int requestCode;
		public Bundle data;
		public boolean positive;
		public boolean neutral;

		/**
		 * Leaves neutral false.
		 */
		public Result(int requestCode, Bundle data, boolean positive) {
			this(requestCode, data, positive, false);
		}

		public Result(int requestCode, Bundle data, boolean positive, boolean neutral) {
			this.requestCode = requestCode;
			this.data = data;
			this.positive = positive;
			this.neutral = neutral;
		}
	}
}
