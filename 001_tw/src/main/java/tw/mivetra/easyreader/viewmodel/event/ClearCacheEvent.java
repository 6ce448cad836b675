/*
 * Forwards cache-clearing results posted on the bus into this SingleLiveEvent, and is registered
 * with the bus only between onActive and onInactive.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

// 清除快取結果
public class ClearCacheEvent extends SingleLiveEvent<ClearCacheEvent.Result> {

    public ClearCacheEvent() {}

    @Subscribe
    public void busEvent(Result result) {
        // A Result posted while this object is unregistered never reaches it. LiveData's setValue
        // must run on the main thread, so posts have to arrive there.
        setValue(result);
    }

    @Override
    protected void onActive() {
        BusHelper.getInstance().register(this);
    }

    @Override
    protected void onInactive() {
        BusHelper.getInstance().unregister(this);
    }

    public static class Result {
        public int resultCode;

        public String message;

        public Result(int resultCode, String message) {
            this.resultCode = resultCode;
            this.message = message;
        }
    }
}
