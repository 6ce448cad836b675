/*
 * Relays background plugin task results from the bus into this SingleLiveEvent, subscribed only
 * between onActive and onInactive, and delivers the posted object unchanged.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

// 背景外掛任務結果
public class PluginTaskResultEvent extends SingleLiveEvent<PluginTaskResultEvent.Result> {

    public PluginTaskResultEvent() {}

    @Subscribe
    public void busEvent(Result result) {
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

        public boolean success;

        /**
         * The code-only form leaves success false and message null.
         */
        public Result(int resultCode) {
            this.resultCode = resultCode;
        }

        public Result(int resultCode, boolean success, String message) {
            this.resultCode = resultCode;
            this.success = success;
            this.message = message;
        }
    }
}
