/*
 * Provides a base ViewModel that keeps the application context for string lookups and reports the
 * required permission's state through a one-shot event. Empty onStart, onSave and onRestore hooks
 * are left for subclasses.
 */
package tw.mivetra.easyreader.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BaseViewModelOld extends ViewModel {

	@SuppressLint("StaticFieldLeak")
	private final Context appContext;
	private final SingleLiveEvent<Boolean> permissionGranted = new SingleLiveEvent<>();

	public BaseViewModelOld(Context context) {
		// Keeping the application context, not the one passed in, avoids holding an Activity that
		// the ViewModel may outlive.
		appContext = context.getApplicationContext();
	}

	public final void checkPermission() {
		boolean granted = PermissionUtils.hasPermission(getContext(), AppUtils.REQUIRED_PERMISSION);
		// Emits only on the first check or when the state changes: checking false and then false
		// again emits once, and a later true emits again.
		if (permissionGranted.getValue() == null || permissionGranted.getValue() != granted) {
			permissionGranted.setValue(granted);
		}
	}

	public Context getContext() {
		return appContext;
	}

	public final SingleLiveEvent<Boolean> getPermissionEvent() {
		return permissionGranted;
	}

	protected final String getString(int resid) {
		return appContext.getString(resid);
	}

	protected final String getString(int resid, Object... args) {
		return appContext.getString(resid, args);
	}

	protected final String[] getStringArray2(int resid) {
		return appContext.getResources().getStringArray(resid);
	}

	public void onStart() {

	}

	public void onSave(final Bundle outState) {

	}

	public void onRestore(final Bundle savedState) {
	}
}
