/*
 * Application component contract, built from a Context through its nested Factory.
 */
package tw.mivetra.easyreader.di;

import android.content.Context;

public interface AppComponent {

    interface Factory {
        AppComponent create(Context context);
    }

}
