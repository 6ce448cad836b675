/*
 * Builds AppComponent instances through a nested factory whose create method rejects a null
 * Context before constructing the component.
 */
package tw.mivetra.easyreader.di;

import android.content.Context;

import dagger.internal.Preconditions;

public final class DaggerAppComponent implements AppComponent {
  private DaggerAppComponent(Context contextParam) {
  }

  public static AppComponent.Factory factory() {
    // Each call returns a new factory instance.
    return new Factory();
  }

  private static final class Factory implements AppComponent.Factory {
    @Override
    public AppComponent create(Context context) {
      Preconditions.checkNotNull(context);
      return new DaggerAppComponent(context);
    }
  }
}
