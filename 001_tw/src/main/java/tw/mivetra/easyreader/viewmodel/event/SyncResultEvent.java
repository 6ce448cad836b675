/*
 * Relays sync results, each wrapping an Intent, from the bus into this SingleLiveEvent, and
 * registers with the bus only between onActive and onInactive.
 */
package tw.mivetra.easyreader.viewmodel.event;

import android.content.Intent;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class SyncResultEvent extends SingleLiveEvent<SyncResultEvent.Result> {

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
        private Intent data;

        /**
         * Stores the Intent reference as given, without a copy; getData returns that same object.
         */
        public Result(Intent data) {
            this.data = data;
        }

        public Intent getData() {
            return data;
        }
    }
}
