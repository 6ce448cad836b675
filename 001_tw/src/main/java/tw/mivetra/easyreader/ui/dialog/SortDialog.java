/*
 * Presents a single-choice list of sort options, loaded from an array resource, and posts the
 * picked position on the BusHelper bus as a SortDialog.Result. showSortDialog puts the resource
 * and the current index into the arguments from buildArguments, then shows the nested DialogFrag.
 * The DialogFrag builds its list from those same arguments. At click time the handler also reads a
 * request code and an optional data bundle from the arguments, so anything stored under those keys
 * comes back with the result.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.util.BusHelper;

public class SortDialog extends BaseDialog {

    public SortDialog(int key) {
        super(key);
    }

    public SortDialog(int key, Bundle args) {
        super(key, args);
    }

    /**
     * Posted on each click: which is the tapped row, and data is the bundle stored under the DATA
     * key, which may be null.
     */
    public static class Result {
        public int which;
        public int requestCode;
        public Bundle data;

        Result(int which, int requestCode, Bundle args) {
            this.which = which;
            this.requestCode = requestCode;
            this.data = args;
        }
    }

    private static AlertDialog.Builder buildSingleChoiceBuilder(
            Activity context, final Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int resid = args.getInt("tw.mivetra.easyreader.EXTRA_SORT_RES");
        // This index is the row shown as already checked when the list opens.
        int index = args.getInt("tw.mivetra.easyreader.EXTRA_SORT_IDX");

        // dismiss a dialog after user clicked one item
		builder.setSingleChoiceItems(resid, index,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read from the shared arguments when the click happens, and 0 when no
						// request code was stored.
						int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE", 0);
                        Bundle b = args.getBundle("tw.mivetra.easyreader.DATA");
						BusHelper.getInstance().post(new Result(which, requestCode, b));
						// The result is posted before the dialog is dismissed, since single-choice
						// lists do not close by themselves.
						dialog.dismiss();
					}

				});

		return builder;
	}

    /*
     * Show sort options
     */
	public void showSortDialog(FragmentManager fm, int res_id,
                               int idx) {
		Bundle args = buildArguments();
        args.putInt("tw.mivetra.easyreader.EXTRA_SORT_RES", res_id);
        args.putInt("tw.mivetra.easyreader.EXTRA_SORT_IDX", idx);
		DialogFrag df = new DialogFrag();
        df.setArguments(args);
        df.show(fm, getTag());
    }

    public static class DialogFrag extends AppCompatDialogFragment {

        @Override
        public void show(FragmentManager fm, String tag) {
            // Showing after the host saved its state throws IllegalStateException, which is
            // swallowed, so nothing is shown.
            try {
                super.show(fm, tag);
            } catch (IllegalStateException e) {
                // just eat it here.
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Activity context = getActivity();
            AlertDialog.Builder builder = SortDialog
                    .buildSingleChoiceBuilder(context, getArguments());

            return builder.create();
        }
    }
}
