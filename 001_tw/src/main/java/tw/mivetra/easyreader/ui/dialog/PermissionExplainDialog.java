/*
 * Shows an HTML explanation of a permission. However the dialog is closed, it posts a Result event
 * on the BusHelper bus, so listeners can go on after the user has read it.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogPermissionExplainBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public class PermissionExplainDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // build the content view
        DialogPermissionExplainBinding binding = DialogPermissionExplainBinding.inflate(LayoutInflater.from(getContext()), null, false);

        binding.textView.setText(HtmlCompat.fromHtml(getString(R.string.dialog_permission_explain_label_explain),
                                                     HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Makes links in the explanation HTML tappable.
        binding.textView.setMovementMethod(LinkMovementMethod.getInstance());

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_permission_explain);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, null);

        return builder.create();
    }

    /**
     * onDismiss runs for the OK button, a back press or an outside touch alike, so it is the
     * single place the Result is sent; the event carries no data.
     */
    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        BusHelper.getInstance().post(new PermissionExplainDialog.Result());
    }

    public static PermissionExplainDialog newInstance() {
        return new PermissionExplainDialog();
    }

    public static class Result extends EventResult {
    }
}
