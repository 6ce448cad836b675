/*
 * DialogFragment base whose show methods fall back to a tag stored under "_tag" in the arguments
 * and skip showing when a fragment with that tag is already in the manager.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.os.BaseBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * <div class="funcdesc">
	 * 取得要顯示 fragment 使用的 tag
	 * </div>
	 * @return tag or null
	 */
	private String getTagArgument() {
		BaseBundle b = getArguments();
		return (b == null ? null : b.getString("_tag"));
	}

	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		if (tag == null) {
			tag = getTagArgument();
		}

		// A null tag cannot be looked up, so such dialogs are always shown; with a tag, a second
		// show while the first is present is ignored.
		if ((tag == null || manager.findFragmentByTag(tag) == null)) {
			// An IllegalStateException, such as the one thrown after the manager's state is saved,
			// is swallowed and the dialog is simply not shown.
			try {
				super.show(manager, tag);
			} catch (IllegalStateException ise) {
				// 忽略此例外
			}
		}
	}

	@Override
	public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
		if (tag == null) {
			tag = getTagArgument();
		}

		if ((tag == null || manager.findFragmentByTag(tag) == null)) {
			try {
				super.showNow(manager, tag);
			} catch (IllegalStateException ise) {
				// 忽略此例外
			}
		}
	}

	public void showWithTag(FragmentManager manager) {
		show(manager, getTagArgument());
	}

	public void showDialog(FragmentManager manager) {
		showWithTag(manager);
	}

	public void showNowWithTag(FragmentManager manager) {
		showNow(manager, getTagArgument());
	}

}
