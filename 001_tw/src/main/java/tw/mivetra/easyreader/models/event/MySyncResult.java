/*
 * Holds a sync-result Intent, built with the Intent copy constructor so that it is a separate
 * object from the caller's Intent.
 */
package tw.mivetra.easyreader.models.event;

import android.content.Intent;

public class MySyncResult {

    private Intent intent;

    public MySyncResult(Intent intent) {
        this.intent = new Intent(intent);
    }

    public Intent getIntent() {
        return intent;
    }

}
