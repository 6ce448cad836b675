/*
 * Saves and restores BaseActivityOldC's mUUID in a Bundle, under a key prefixed by this helper's
 * class-name string. Saving lets the parent saver write first; restoring reads mUUID before
 * delegating to the parent. A null bundle on restore leaves the target untouched.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class BaseActivityOldC$$Icepick<T extends tw.mivetra.easyreader.ui.BaseActivityOldC>
        extends Injector.Object<T> {

    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.BaseActivityOldC$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.mUUID = H.getString(state, "mUUID");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putString(state, "mUUID", target.mUUID);
    }
}
