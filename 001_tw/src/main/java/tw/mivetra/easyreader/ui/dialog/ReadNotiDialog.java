/*
 * Shows a one-button dialog with the total reading time, measured from a stored start time up to
 * now. The outer class only fills arguments and shows the nested DialogFrag under a "read_noti_"
 * tag built from its own tag. findDialog rebuilds that same tag to look the fragment up.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class ReadNotiDialog extends BaseDialog {

	public ReadNotiDialog() {
		super(0);
	}

	@Nullable
	public static DialogFragment findDialog(FragmentManager fm, String name) {
        // The prefix matches the one showReadTime uses, so passing this dialog's tag finds the
        // shown fragment, or null if there is none.
        return (DialogFragment) fm.findFragmentByTag("read_noti_" + name);
	}

	public void showReadTime(FragmentManager fm, long timeInMn) {
		Bundle args = buildArguments();
		args.putLong("tw.mivetra.easyreader.EXTRA_READ_TIME", timeInMn);
		DialogFrag df = new DialogFrag();
		df.setArguments(args);
		df.show(fm, "read_noti_" + getTag());
	}

	public static class DialogFrag extends AppCompatDialogFragment {

		@Override
		public void show(FragmentManager fm, String tag) {
			// An IllegalStateException from showing, such as after the host has saved its state,
			// is dropped and no dialog appears.
			try {
				super.show(fm, tag);
			} catch (IllegalStateException e) {

			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			FragmentActivity context = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// A missing extra reads as 0, which makes the difference equal to the whole current
			// time value.
			long prev = getArguments().getLong("tw.mivetra.easyreader.EXTRA_READ_TIME", 0L);
			long now = TimeUtils.now();
			long delta = now - prev;
			// The difference is divided by 1000 and then treated as seconds. For example,
			// 3,660,000 gives 3660 s, so hr is 1, 60 s remain, and mn becomes 1.
			delta /= 1000;
			long hr = delta / 60 / 60;
			delta -= (hr * 60 * 60);
			// Any leftover second rounds the minutes up: 125 s gives 2 + 1 = 3. A remainder of
			// 3599 s gives 60, which is carried into hours.
			long mn = delta / 60 + (delta % 60 > 0 ? 1 : 0);
			if (mn == 60) {
				hr++;
				mn = 0;
			}
			// The formatted label receives hours first and then minutes.
			String totalTime = getString(R.string.label_total_read_time, hr, mn);

			builder.setTitle(R.string.dialog_title_read_noti);
			View layout = LayoutInflater.from(getActivity()).inflate(R.layout.noti_dialog, null, false);

			TextView message = (TextView) UiUtils.findView(layout, R.id.msg);
			message.setText(totalTime);

			TextView subtitle = (TextView) UiUtils.findView(layout, R.id.subtitle);
			subtitle.setText(R.string.label_total_read_time_subtext);

			builder.setView(layout);
			builder.setPositiveButton(R.string.btn_ok, null);

			return builder.create();
		}

	}

}
