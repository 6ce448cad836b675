/*
 * Turns a permission result from the bus into a value of this SingleLiveEvent. If a
 * SplashViewModel was given, it is first told the permission is no longer pending.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.SplashViewModel;

public class PermissionEvent extends BusSingleLiveEvent<PermissionEvent.Result> {

    private SplashViewModel splashViewModel;

    public PermissionEvent() {}

    @Subscribe
    public void busEvent(Result result) {
        // After the no-argument constructor this field is null, so only the value is delivered.
        if (splashViewModel != null) splashViewModel.setPermissionPending(false);
        setValue(new Result(result.granted));
    }

    public PermissionEvent(SplashViewModel splashViewModel) {
        this.splashViewModel = splashViewModel;
    }

    public static class Result {
        public boolean granted;

        public Result(boolean granted) {
            this.granted = granted;
        }
    }

}
