/*
 * Builds a confirmation dialog fragment. Its factories pack the message, button label ids,
 * optional extra data and request code into arguments, and onCreateDialog reads them back to build
 * an AlertDialog. Each button's Result carries the request code and data, with flags that tell the
 * positive, negative and neutral buttons apart. Every factory, fromEvent included, goes through
 * newInstanceFull.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

/**
 * Confirmation dialog that posts a {@link ConfirmResultEvent.Result} to the bus.
 */
public class ConfirmDialogNew extends tw.mivetra.easyreader.ui.base.BaseDialog {
    public static ConfirmDialogNew newInstance(String message) {
        // Request code 0, ok and cancel labels, and no neutral button.
        return newInstanceFull(message, null, R.string.btn_ok, -1, R.string.btn_cancel, 0);
    }

    public static ConfirmDialogNew newInstanceWithRequestCode(String message, int reqestCode) {
        return newInstanceFull(message, null, R.string.btn_ok, -1, R.string.btn_cancel, reqestCode);
    }

    public static ConfirmDialogNew newInstanceWithPositive(String message, int positive, int reqestCode) {
        return newInstanceFull(message, null, positive, -1, R.string.btn_cancel, reqestCode);
    }

    public static ConfirmDialogNew newInstanceWithButtons(String message, int positive, int negative, int reqestCode) {
        return newInstanceFull(message, null, positive, -1, negative, reqestCode);
    }

    public static ConfirmDialogNew newInstanceWithData(String message, Bundle data, int positive, int negative, int reqestCode) {
        return newInstanceFull(message, data, positive, -1, negative, reqestCode);
    }

    /**
     * A label of -1 is left out of the arguments; onCreateDialog reads it back as -1 and skips
     * that negative or neutral button. The request code is stored even when it is 0.
     */
    public static ConfirmDialogNew newInstanceFull(String message, Bundle data, int positive, int neutral, int negative, int reqestCode) {
        Bundle args = new Bundle();
        args.putString("_message", message);
        if (positive != -1) args.putInt("_positive", positive);
        if (neutral != -1) args.putInt("_neutral", neutral);
        if (negative != -1) args.putInt("_negative", negative);
        if (data != null) args.putBundle("_data", data);
        args.putInt("_requestcode", reqestCode);

        ConfirmDialogNew df = new ConfirmDialogNew();
        df.setArguments(args);

        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("_message");
        int neutral = args.getInt("_neutral", -1);
        int positive = args.getInt("_positive", -1);
        int negative = args.getInt("_negative", -1);
        int requestcode = args.getInt("_requestcode");
        // Null when the factory was given no data.
        Bundle data = args.getBundle("_data");

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setMessage(message);
        builder.setPositiveButton(positive, (dialog, which) -> BusHelper.getInstance().post(new ConfirmResultEvent.Result(requestcode, data, true)));

        if (negative != -1) {
            builder.setNegativeButton(negative, (dialog, which) -> BusHelper.getInstance().post(new ConfirmResultEvent.Result(requestcode, data, false)));
        }

        if (neutral != -1) {
            builder.setNeutralButton(neutral, (dialog, which) -> BusHelper.getInstance().post(new ConfirmResultEvent.Result(requestcode, data, false, true)));
        }

        Dialog dialog = builder.create();
        // When a negative or neutral button exists, a tap outside no longer cancels the dialog.
        // With only a positive button, outside taps keep the default behavior.
        if (negative != -1 || neutral != -1) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    public static ConfirmDialogNew fromEvent(ConfirmDialogEvent e) {
        // The event's positive and negative ids pass through unchanged and no neutral button is
        // added. For example, a negativeButton of -1 gives a dialog with only the positive button.
        return newInstanceFull(e.message, e.extras, e.positiveButton, -1, e.negativeButton, e.requestCode);
    }
}
