/*
 * Forwards changed preference keys to a Callback only while its lifecycle owner is resumed.
 * onResume registers this object as a change listener on the given SharedPreferences, and onPause
 * removes it. The create, start, stop and destroy callbacks just defer to the interface defaults.
 */
package tw.mivetra.easyreader.util.observer;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class SharedPreferencesObserver implements DefaultLifecycleObserver,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final Callback callback;
    private final SharedPreferences preferences;

    public SharedPreferencesObserver(@NonNull SharedPreferences preferences, Callback callback) {
        this.preferences = preferences;
        this.callback = callback;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change reported with a null key is dropped, so the Callback's non-null key contract
        // holds.
        if(key==null) return;

        callback.onKeyChanged(key);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    public interface Callback  {
        void onKeyChanged(@NonNull String key);
    }

}
