/*
 * Holds a dialog's option labels, the index to show as checked and a result index. The
 * two-argument constructor sets the checked index to -1.
 */
package tw.mivetra.easyreader.models.event;

public class OptionDialogEvent {

    public String[] items;
    public int checkedIndex;
    public int resultIndex;

    public OptionDialogEvent(String[] items, int resultIndex) {
        this(items, -1, resultIndex);
    }

    public OptionDialogEvent(String[] items, int checkedIndex, int resultIndex) {
        this.items = items;
        this.checkedIndex = checkedIndex;
        this.resultIndex = resultIndex;
    }

}
