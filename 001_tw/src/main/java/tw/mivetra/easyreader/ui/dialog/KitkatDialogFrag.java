/*
 * Shows a fixed message with an ok button, which only closes the dialog, and an info button that
 * opens a help page through ToolUtils.openUrl.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.ToolUtils;

/**
 * Dialog pointing to the download settings FAQ.
 */
public class KitkatDialogFrag extends DialogFragment {

    /**
     * The dialog and which parameters are unused; they only match the click-listener shape.
     */
    private void openFaq(DialogInterface dialog, int which) {
        ToolUtils.openUrl(getActivity(), "https://help-pages.example/p/faq.html#t3");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_dl_setting_faq);
        builder.setPositiveButton(R.string.btn_ok, null);
        builder.setNegativeButton(R.string.btn_info, (dialog, which) -> openFaq(dialog, which));

        return builder.create();
    }
}
