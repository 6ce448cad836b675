/*
 * Builds a text input dialog fragment from arguments set by its factories. onCreateDialog inflates
 * the editor layout and binds the message, hint and show-text flag. On ok it posts a Result with
 * the request code and the typed text. Unlike EditDialog, no extra data Bundle travels with the
 * result.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager.LayoutParams;

import androidx.databinding.DataBindingUtil;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogEditorBinding;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.event.EditResultEvent;

/**
 * Text input dialog built with data binding; posts an {@link EditResultEvent.Result} to the bus.
 */
public class EditDialogNew extends tw.mivetra.easyreader.ui.base.BaseDialog {

    public static EditDialogNew newInstance(String message, String hint, int reqestCode) {
        return newInstanceWithText(message, hint, reqestCode, true);
    }

    public static EditDialogNew newInstanceWithText(String message, String hint, int reqestCode, boolean showText) {
        Bundle args = new Bundle();
        args.putString("_message", message);
        args.putString("_hint", hint);
        args.putInt("_requestcode", reqestCode);
        // Read back under _text and passed to binding.setShowText.
        args.putBoolean("_text", showText);

        EditDialogNew df = new EditDialogNew();
        df.setArguments(args);

        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("_message");
        String hint = args.getString("_hint");
        int requestcode = args.getInt("_requestcode");
        boolean showtext = args.getBoolean("_text");

        LayoutInflater lf = LayoutInflater.from(getHostActivity());
        DialogEditorBinding binding = DataBindingUtil.inflate(lf, R.layout.dialog_editor, null, false);
        binding.setMessage(message);
        binding.setHint(hint);
        binding.setShowText(showtext);
        // Runs the bindings now, so the bound values are in the views before the dialog is built
        // rather than on a later frame.
        binding.executePendingBindings();
        binding.editText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setView(binding.getRoot());
        // The lambda captures binding, so the field is read at click time.
        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> BusHelper.getInstance().post(new EditResultEvent.Result(requestcode, binding.editText.getText().toString())));
        builder.setNegativeButton(R.string.btn_cancel, null);

        Dialog dialog = builder.create();
        // show the soft keyboard together with the dialog
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }
}
