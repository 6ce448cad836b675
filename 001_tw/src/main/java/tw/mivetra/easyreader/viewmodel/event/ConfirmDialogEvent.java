/*
 * Describes a confirmation dialog to show: a request code, a message, optional extras and the
 * button labels. Each shorter constructor passes its values on to the six-argument one. The
 * defaults are R.string.btn_ok and R.string.btn_cancel for the labels, with -1 for the neutral
 * button.
 */
package tw.mivetra.easyreader.viewmodel.event;

import android.os.Bundle;

import tw.mivetra.easyreader.R;

public class ConfirmDialogEvent {

    public int requestCode;

    public Bundle extras;

    public String message;

    /**
     * The button fields hold string resource ids, as the R.string defaults show. neutralButton is
     * -1 unless the six-argument constructor is used.
     */
    public int positiveButton;

    public int neutralButton;

    public int negativeButton;

    public ConfirmDialogEvent(int requestCode, String message) {
        this(requestCode, message, null, R.string.btn_ok, -1, R.string.btn_cancel);
    }

    public ConfirmDialogEvent(int requestCode, String message, Bundle extras) {
        this(requestCode, message, extras, R.string.btn_ok, -1, R.string.btn_cancel);
    }

    public ConfirmDialogEvent(int requestCode, String message, int positiveButton, int negativeButton) {
        this(requestCode, message, null, positiveButton, -1, negativeButton);
    }

    public ConfirmDialogEvent(int requestCode, String message, Bundle extras, int positiveButton, int negativeButton) {
        this(requestCode, message, extras, positiveButton, -1, negativeButton);
    }

    public ConfirmDialogEvent(int requestCode, String message, Bundle extras, int positiveButton,
                              int neutralButton, int negativeButton) {
        this.requestCode = requestCode;
        this.message = message;
        this.extras = extras;
        this.positiveButton = positiveButton;
        this.neutralButton = neutralButton;
        this.negativeButton = negativeButton;
    }

}
