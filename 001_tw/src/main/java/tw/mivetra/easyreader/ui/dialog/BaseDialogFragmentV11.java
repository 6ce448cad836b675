/*
 * Declares an empty abstract base over the platform DialogFragment that adds no behavior.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.DialogFragment;

public abstract class BaseDialogFragmentV11 extends DialogFragment {
}
