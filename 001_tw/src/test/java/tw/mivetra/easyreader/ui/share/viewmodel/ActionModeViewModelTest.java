/*
 * Exercises ActionModeViewModel's selection through a small subclass whose fixed items are "a",
 * "b" and "c", where "c" cannot be selected. Selecting "b" starts action mode. Inverting then
 * leaves only "a", because "c" is skipped. Toggling "a" empties the selection, which ends action
 * mode and brings the count to zero.
 */
package tw.mivetra.easyreader.ui.share.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionModeViewModelTest {

    /**
     * Keys items by their own text, and marks "c" as unselectable so that inversion has a case to
     * skip.
     */
    static class Names extends ActionModeViewModel<String> {
        Names() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public String getItemKey(String item) {
            return item;
        }

        @Override
        protected boolean isSelectable(String item) {
            return !item.equals("c");
        }

        @Override
        protected List<String> getItems() {
            return Arrays.asList("a", "b", "c");
        }
    }

    @Test
    public void selectionDrivesActionMode() {
        Names vm = new Names();
        vm.toggleSelection("b");
        assertTrue(vm.isActionMode());
        // "a" goes from unselected to selected, "b" from selected to unselected, and "c" stays
        // out, so only "a" remains.
        vm.inverseSelection();
        assertEquals(Arrays.asList("a"), vm.getSelectedItems());
        assertEquals(1, (int) vm.getSelectedCount().getValue());
        vm.toggleSelection("a");
        assertFalse(vm.isActionMode());
        assertEquals(0, (int) vm.getSelectedCount().getValue());
    }
}
