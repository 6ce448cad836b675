/*
 * Carries a confirmation dialog's answer from the bus into this SingleLiveEvent, subscribing only
 * between onActive and onInactive. Each Result holds a request code, extras, and separate
 * confirmed and dismissed flags.
 */
package tw.mivetra.easyreader.viewmodel.event;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class ConfirmResultEvent extends SingleLiveEvent<ConfirmResultEvent.Result> {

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
        public boolean confirmed;

        public boolean dismissed;

        public int requestCode;

        public Bundle extras;

        /**
         * The three-argument form sets dismissed to false.
         */
        public Result(int requestCode, Bundle extras, boolean confirmed) {
            this(requestCode, extras, confirmed, false);
        }

        public Result(int requestCode, Bundle extras, boolean confirmed, boolean dismissed) {
            this.requestCode = requestCode;
            this.extras = extras;
            this.confirmed = confirmed;
            this.dismissed = dismissed;
        }
    }
}
