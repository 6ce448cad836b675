/*
 * Builds a notice dialog fragment whose factories pack the message, optional subtitle, button
 * label ids and request code into arguments. onCreateDialog hands the whole arguments Bundle to a
 * data-bound layout for the content. It then adds buttons from the stored ids, and each posts a
 * NotiResultEvent.Result with the request code and whether the positive button was pressed.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import tw.mivetra.easyreader.databinding.NotiDialogBinding;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.event.NotiResultEvent;

/**
 * Dialog whose content is bound from its arguments; posts a {@link NotiResultEvent.Result} to the bus.
 */
public class NotiDialog extends tw.mivetra.easyreader.ui.base.BaseDialog {

    public static final String TAG = NotiDialog.class.getSimpleName();
    public static final String TAG_1002 = TAG + "_1002";
    public static final String TAG_1003 = TAG + "_1003";

    public static NotiDialog newInstance(String message, int positive, int requestCode) {
        // No subtitle and -1 for negative, so only the positive button is shown.
        return newInstanceWithSubtitle(message, null, positive, -1, requestCode);
    }

    public static NotiDialog newInstanceWithSubtitle(String message, String subtitle, int positive, int negative, int requestCode) {
        Bundle args = new Bundle();
        args.putString("_message", message);
        // A null subtitle, and any label of -1, is left out of the arguments. onCreateDialog reads
        // a missing negative label as -1 and adds no negative button.
        if (subtitle != null) {
            args.putString("_subtitle", subtitle);
        }
        if (positive != -1)
            args.putInt("_positive", positive);
        if (negative != -1)
            args.putInt("_negative", negative);
        args.putInt("_requestcode", requestCode);
        NotiDialog df = new NotiDialog();
        df.setArguments(args);

        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int reqeustcode = args.getInt("_requestcode");
        int positive = args.getInt("_positive", -1);
        int negative = args.getInt("_negative", -1);

        View content = createContentView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setView(content);
        builder.setPositiveButton(positive, (dialog, which) -> BusHelper.getInstance().post(new NotiResultEvent.Result(reqeustcode, true)));
        if (negative != -1)
            builder.setNegativeButton(negative, (dialog, which) -> {
                BusHelper.getInstance().post(new NotiResultEvent.Result(reqeustcode, false));
            });

        return builder.create();
    }

    private View createContentView() {
        NotiDialogBinding bd = NotiDialogBinding.inflate(LayoutInflater.from(getHostActivity()), null, false);
        // The layout receives the whole arguments Bundle rather than separate values.
        bd.setArguments(getArguments());
        return bd.getRoot();
    }
}
