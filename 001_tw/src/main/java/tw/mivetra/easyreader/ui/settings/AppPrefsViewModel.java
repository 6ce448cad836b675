/*
 * Holds the two event streams that the app settings fragment observes, the confirm-dialog results
 * and the toast messages that its handlers post.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;

import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public class AppPrefsViewModel extends BaseViewModel {
	private final ConfirmResultEvent confirmResultEvent = new ConfirmResultEvent();
	private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();

	public AppPrefsViewModel(Context ctx) {
		super(ctx);
	}

	public ConfirmResultEvent getConfirmResultEvent() {
		return confirmResultEvent;
	}

	public void postMessage(String message) {
		// setValue is the synchronous LiveData update, so postMessage must be called on the main
		// thread.
		messageEvent.setValue(message);
	}

	public LiveData<String> getMessageEvent() {
		return messageEvent;
	}
}
