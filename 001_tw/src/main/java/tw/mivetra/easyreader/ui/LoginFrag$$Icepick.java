/*
 * Saves and restores LoginFrag's form values and mLogged in a Bundle through Icepick, under keys
 * prefixed by this class name. It chains to the BaseFragment helper so superclass state is handled
 * too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class LoginFrag$$Icepick<T extends LoginFrag> extends BaseFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.LoginFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved state (first creation), the fields keep their defaults and the superclass
    // restore is skipped.
    if (state == null) return;
    target.mLoginUser = H.getString(state, "mLoginUser");
    target.mLoginPass = H.getString(state, "mLoginPass");
    target.mLoginQ = H.getInt(state, "mLoginQ");
    target.mLoginAnswer = H.getString(state, "mLoginAnswer");
    target.mLogged = H.getBoolean(state, "mLogged");
    super.restore(target, state);
  }

  /**
   * Key strings here must match those in restore, or values come back as defaults.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mLoginUser", target.mLoginUser);
    H.putString(state, "mLoginPass", target.mLoginPass);
    H.putInt(state, "mLoginQ", target.mLoginQ);
    H.putString(state, "mLoginAnswer", target.mLoginAnswer);
    H.putBoolean(state, "mLogged", target.mLogged);
  }
}
