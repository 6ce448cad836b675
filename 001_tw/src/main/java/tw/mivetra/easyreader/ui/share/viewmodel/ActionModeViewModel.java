package tw.mivetra.easyreader.ui.share.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Selection state of a list screen. Items are keyed by getItemKey, in the order they were
 * selected; action mode is on while at least one item is selected.
 */
public abstract class ActionModeViewModel<T> extends BaseViewModel {

    private final MutableLiveData<Boolean> actionModeOn = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> selectedCount = new MutableLiveData<>(0);
    private final MutableLiveData<LinkedHashMap<String, T>> selectedItems = new MutableLiveData<>(new LinkedHashMap<>());

    public ActionModeViewModel(@NonNull Application application) {
        super(application);
    }

    public abstract String getItemKey(T item);

    protected abstract List<T> getItems();

    /**
     * True for an item that select-all and inverse selection leave out.
     */
    protected boolean filterItem(T item) {
        return false;
    }

    /**
     * Called for each item that joins the selection.
     */
    protected void onItemSelected(T item) {
    }

    /**
     * Called for each item that leaves the selection, except when it is emptied at once.
     */
    protected void onItemDeselected(T item) {
    }

    /**
     * Called when the selection is emptied at once.
     */
    protected void resetSelectedCount() {
    }

    public final LiveData<Boolean> getActionModeOn() {
        return actionModeOn;
    }

    public final LiveData<Integer> getSelectedCount() {
        return selectedCount;
    }

    public final LiveData<LinkedHashMap<String, T>> getSelectedItems() {
        return selectedItems;
    }

    public final boolean isActionMode() {
        return Boolean.TRUE.equals(actionModeOn.getValue());
    }

    public final boolean isSelected(T item) {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map != null && map.containsKey(getItemKey(item));
    }

    /**
     * The selected items, in the order they were selected; never null.
     */
    protected final List<T> getCheckedItems() {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    public void toggleSelection(T item) {
        LinkedHashMap<String, T> map = new LinkedHashMap<>(current());
        String key = getItemKey(item);
        if (map.remove(key) == null) {
            map.put(key, item);
        }
        publish(map);
    }

    public void selectAll() {
        LinkedHashMap<String, T> map = new LinkedHashMap<>(current());
        List<T> items = getItems();
        if (items != null) {
            for (T item : items) {
                if (!filterItem(item)) {
                    map.put(getItemKey(item), item);
                }
            }
        }
        publish(map);
    }

    public void inverseSelection() {
        LinkedHashMap<String, T> old = current();
        LinkedHashMap<String, T> map = new LinkedHashMap<>();
        List<T> items = getItems();
        if (items != null) {
            for (T item : items) {
                String key = getItemKey(item);
                if (!old.containsKey(key) && !filterItem(item)) {
                    map.put(key, item);
                }
            }
        }
        publish(map);
    }

    /**
     * Keeps in the selection only the items that the newly loaded list still holds.
     */
    protected void onItemsLoaded(List<T> items) {
        LinkedHashMap<String, T> old = current();
        if (old.isEmpty()) {
            return;
        }
        LinkedHashMap<String, T> map = new LinkedHashMap<>();
        if (items != null) {
            for (T item : items) {
                String key = getItemKey(item);
                if (old.containsKey(key)) {
                    map.put(key, item);
                }
            }
        }
        if (map.size() != old.size()) {
            publish(map);
        }
    }

    /**
     * Empties the selection; action mode stays as it is.
     */
    public void clearSelection() {
        selectedItems.setValue(new LinkedHashMap<>());
        selectedCount.setValue(0);
        resetSelectedCount();
    }

    /**
     * Empties the selection and leaves action mode.
     */
    public void finishActionMode() {
        clearSelection();
        if (isActionMode()) {
            actionModeOn.setValue(false);
        }
    }

    private LinkedHashMap<String, T> current() {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map == null ? new LinkedHashMap<>() : map;
    }

    private void publish(LinkedHashMap<String, T> map) {
        LinkedHashMap<String, T> old = current();
        for (String key : old.keySet()) {
            if (!map.containsKey(key)) {
                onItemDeselected(old.get(key));
            }
        }
        for (String key : map.keySet()) {
            if (!old.containsKey(key)) {
                onItemSelected(map.get(key));
            }
        }
        if (map.isEmpty()) {
            finishActionMode();
            return;
        }
        selectedItems.setValue(map);
        selectedCount.setValue(map.size());
        if (!isActionMode()) {
            actionModeOn.setValue(true);
        }
    }
}
