/*
 * Holds a request code, an optional extra Bundle and a fragment tag for subclasses to put into
 * dialog arguments. buildArguments makes the starting Bundle that each show call extends, so any
 * result can be matched back to its request.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.os.Bundle;

public class BaseDialog {

	protected int requestCode;
	protected Bundle data;
	private String tag;

	protected BaseDialog(int requestCode) {
		this.requestCode = requestCode;
	}

	protected BaseDialog(int requestCode, Bundle data) {
		this.requestCode = requestCode;
		this.data = data;
	}

	protected final Bundle buildArguments() {
		Bundle args = new Bundle();
		args.putInt("tw.mivetra.easyreader.REQUST_CODE", requestCode);
		// optional extra data, handed back with the result
		if (data != null)
			args.putBundle("tw.mivetra.easyreader.DATA", data);
		return args;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	protected final String getTag() {
		return this.tag;
	}

}
