/*
 * Holds the sync settings helpers handed in by its creator and exposes a message LiveData that
 * classes in the same package set and observe.
 */
package tw.mivetra.easyreader.ui.settings.sync;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;

public class SyncPrefsViewModel extends BaseViewModel {
	private final SyncHelper syncHelper;
	private final PrefsHelper prefs;
	/**
	 * setValue must be called on the main thread, so setMessage has to be called there.
	 */
	private final MutableLiveData message = new MutableLiveData();

	public SyncPrefsViewModel(Application application, SyncHelper syncHelper, PrefsHelper prefs) {
		super(application);
		this.prefs = prefs;
		this.syncHelper = syncHelper;
	}

	LiveData getMessage() {
		return message;
	}

	void setMessage(String msg) {
		message.setValue(msg);
	}
}
