/*
 * Base dialog fragment that adds a subclass prefix to every show() tag and sends onCreateDialog to
 * the subclass's createDialog. A request code and a data bundle are stored in the fragment
 * arguments under fixed keys.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {

	public abstract String getTagPrefix();

	protected abstract Dialog createDialog(Bundle savedState);

	@Override
	public void show(FragmentManager fm, String tag) {
		tag = getTagPrefix() + tag;
		super.show(fm, tag);
	}

	protected final AlertDialog.Builder createAlertBuilder() {
		return new AlertDialog.Builder(getActivity());
	}

	public void setData(Bundle data) {
		// Uses request code 0.
		putRequestData(0, data);
	}

	/**
	 * Writes into the existing arguments bundle when there is one, and attaches a new bundle only
	 * when there is none, so other argument keys are kept.
	 */
	public void putRequestData(int requestCode, Bundle data) {
		Bundle b = getArguments();
		boolean newone = false;

		if (b == null) {
			b = new Bundle();
			newone = true;
		}

		b.putInt("tw.mivetra.easyreader.REQUST_CODE", requestCode);
		b.putBundle("tw.mivetra.easyreader.DATA", data);

		if (newone) {
			setArguments(b);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedState) {
		return createDialog(savedState);
	}

}
