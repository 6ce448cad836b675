/*
 * Forwards text-edit results from the bus into this SingleLiveEvent while it is registered,
 * between onActive and onInactive.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class EditResultEvent extends SingleLiveEvent<EditResultEvent.Result> {

    public EditResultEvent() {}

    @Subscribe
    public void busEvent(Result result) {
        // Delivers a new Result with the same code and text instead of the posted object, so
        // observers never hold the poster's instance.
        setValue(new Result(result.resultCode, result.text));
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

        public String text;

        public Result(int resultCode, String text) {
            this.resultCode = resultCode;
            this.text = text;
        }
    }
}
