/*
 * Shows the changelog as HTML in a dialog whose single OK button only closes it.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogChangelogBinding;

public class ChangeLogDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The changelog body is inserted into the label_changelog template before HTML parsing, so
        // the template's placeholders decide where it appears.
        String msg = getString(R.string.label_changelog, getString(R.string.label_changelog_content));

        // build the content view
        DialogChangelogBinding binding = DialogChangelogBinding.inflate(LayoutInflater.from(getContext()), null, false);

        binding.changelogText.setText(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes links in the HTML tappable inside the text view.
        binding.changelogText.setMovementMethod(LinkMovementMethod.getInstance());

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_changelog);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, null);

        return builder.create();
    }

    public static ChangeLogDialog newInstance() {
        return new ChangeLogDialog();
    }
}
