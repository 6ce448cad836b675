/*
 * Shows a title and message supplied by the caller. newInstance stores both in the fragment
 * arguments and onCreateDialog reads them back, so they survive the fragment being recreated.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogNewsBinding;
import tw.mivetra.easyreader.util.ToolUtils;

public class NewsDialog extends DialogFragment {

    public static NewsDialog newInstance(String title, String messages) {
        Bundle args = new Bundle();
        args.putString("_title", title);
        args.putString("_messages", messages);
        NewsDialog newsDialog = new NewsDialog();
        newsDialog.setArguments(args);
        return newsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the dialog was created without newInstance.
        Bundle args = requireArguments();
        final String title = args.getString("_title");
        final String messages = args.getString("_messages");

        // build the content view
        DialogNewsBinding binding = DialogNewsBinding.inflate(LayoutInflater.from(getContext()), null, false);

        // The message goes through ToolUtils.toSpanned, and LinkMovementMethod lets any links in
        // the result be tapped.
        binding.textView.setText(ToolUtils.toSpanned(messages));
        binding.textView.setMovementMethod(LinkMovementMethod.getInstance());

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, null);

        return builder.create();
    }
}
