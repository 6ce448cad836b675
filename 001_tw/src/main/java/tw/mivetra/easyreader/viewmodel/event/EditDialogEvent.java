package tw.mivetra.easyreader.viewmodel.event;

/**
 * Asks the screen to show an edit dialog; args is the request code its result comes back with.
 */
public class EditDialogEvent {

    public final int args;
    public final String title;
    public final String text;

    public EditDialogEvent(int args, String title, String text) {
        this.args = args;
        this.title = title;
        this.text = text;
    }
}
