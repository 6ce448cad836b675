/*
 * Passes a TTS on/off flag through two executors. requestResult calls the listener's onStarted on
 * NovelApp's executor, and the network executor then posts the flag to a SingleLiveEvent for
 * observers.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class BaseNovelContentVM extends BaseViewModel {

    private final SingleLiveEvent<Boolean> resultLiveData = new SingleLiveEvent<>();

    public BaseNovelContentVM(Context context) {
        // Only the application context is passed on, so the view model keeps no reference to the
        // given context.
        super((android.app.Application) context.getApplicationContext());
    }

    private void publishResult(boolean result) {
        // postValue accepts calls made off the main thread, such as from the executor used here.
        resultLiveData.postValue(result);
    }

    private void notifyAndPost(OnGetTTTSResultListener listener, boolean result) {
        // onStarted runs on the executor thread before the flag is handed to the network executor,
        // so it always precedes the posted value.
        listener.onStarted();
        NovelApp.getNetworkExecutor().execute(() -> publishResult(result));
    }

    public SingleLiveEvent<Boolean> getResultLiveData() {
        return resultLiveData;
    }

    void requestResult(boolean ttsOn, OnGetTTTSResultListener listener) {
        NovelApp.getExecutor().execute(() -> notifyAndPost(listener, ttsOn));
    }

    abstract static class OnGetTTTSResultListener {
        public abstract void onStarted();
    }
}
