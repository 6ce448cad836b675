/*
 * Shows the app's changelog string resource as HTML in a titled dialog with tappable links. The
 * single OK button only closes the dialog.
 */
package tw.mivetra.easyreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tw.mivetra.easyreader.util.UiUtils;

public class ChangeLogDialogFrag extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context activity = getActivity();

		String changelog = activity.getString(R.string.label_changelog);
		
		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_changelog, null, false);
		
		TextView tv = (TextView) UiUtils.findView(root, R.id.changelog);
		tv.setText(Html.fromHtml(changelog));
		// Without LinkMovementMethod, links rendered by Html.fromHtml would be displayed but would
		// not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_title_changelog);
		builder.setView(root);

		// A null listener means OK only dismisses.
		builder.setPositiveButton(R.string.btn_ok, null);
		return builder.create();
	}
}
