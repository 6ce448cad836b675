/*
 * Asks for text in the dialog_number_input layout and posts it to the event bus as a
 * NumberInputDialog.Result carrying the request code and extra data. show adds the initial text
 * and hint to the arguments from buildArguments and shows a DialogFrag. That fragment rebuilds the
 * view in createDialogBuilder and opens the soft keyboard. The result text is the raw field
 * content as a String; nothing here parses or checks it.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

/**
 * Like {@link EditDialog}, using the dialog_number_input layout.
 */
public class NumberInputDialog extends BaseDialog {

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
            AlertDialog.Builder builder = NumberInputDialog.createDialogBuilder(getActivity(), getArguments());
            Dialog ret = builder.create();
            // Asks for the soft keyboard as soon as the window appears, since the field already
            // has focus.
            ret.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return ret;
        }

    }

    /**
     * This is the only constructor, and it takes data. Pass null for none, and buildArguments
     * leaves it out.
     */
    public NumberInputDialog(int requestCode, Bundle data) {
        super(requestCode, data);
    }

    public void show(FragmentManager mgr, String data, String hint) {
        Bundle args = buildArguments();
        // Null or empty initial text is not stored, so the field starts empty and shows the hint.
        if (!TextUtils.isEmpty(data)) {
            args.putString("tw.mivetra.easyreader.EDIT_DATA", data);
        }

        args.putString("tw.mivetra.easyreader.EDIT_HINT", hint);
        NumberInputDialog.DialogFrag df = new NumberInputDialog.DialogFrag();
        df.setArguments(args);
        // The tag is whatever setTag set, or null otherwise.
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
        View v = LayoutInflater.from(a).inflate(R.layout.dialog_number_input, null, false);
        final EditText edt = ButterKnife.findById(v, R.id.edit_text);
        String data = args.getString("tw.mivetra.easyreader.EDIT_DATA");
        String hint = args.getString("tw.mivetra.easyreader.EDIT_HINT");
        if (!TextUtils.isEmpty(data)) {
            edt.setText(data);
        }

        edt.setHint(hint);
        // Unlike EditDialog, no selectAll is posted, so the initial text is not highlighted.
        edt.requestFocus();
        builder.setView(v);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int requestCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
                Bundle data = args.getBundle("tw.mivetra.easyreader.DATA");

                // The field is read at click time. Only ok posts a Result; cancel just closes the
                // dialog.
                BusHelper.getInstance().post(new Result(requestCode, data, edt.getText().toString()));
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder;
    }
}
