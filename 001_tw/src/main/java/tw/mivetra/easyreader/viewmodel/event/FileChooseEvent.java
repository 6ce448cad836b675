/*
 * Forwards file-choice results, each a request code, a path and extras, from the bus into this
 * SingleLiveEvent, registering only between onActive and onInactive.
 */
package tw.mivetra.easyreader.viewmodel.event;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class FileChooseEvent extends SingleLiveEvent<FileChooseEvent.Result> {

    @Subscribe
    public void busEvent(Result result) {
        // Copies the posted Result into a new one before delivery; the copy is shallow, so extras
        // is the same Bundle object.
        setValue(new Result(result.requestCode, result.path, result.extras));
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
        public int requestCode;
        public String path;
        public Bundle extras;

        public Result(int requestCode, String path, Bundle extras) {
            this.requestCode = requestCode;
            this.path = path;
            this.extras = extras;
        }
    }
}
