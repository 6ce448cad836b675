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



    public final LiveData<Boolean> getActionModeOn() {
        return actionModeOn;
    }

    public final LiveData<Integer> getSelectedCount() {
        return selectedCount;
    }

    /**
     * The selected items, in the order they were selected; never null.
     */
    public List<T> getSelectedItems() {
        return getCheckedItems();
    }

    /**
     * The selection as the list rows observe it: item key to item.
     */
    public final LiveData<LinkedHashMap<String, T>> getSelectedItemsData() {
        return selectedItems;
    }

    public final boolean isActionMode() {
        return Boolean.TRUE.equals(actionModeOn.getValue());
    }

    public boolean isSelected(T item) {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map != null && map.containsKey(getItemKey(item));
    }

    /**
     * The selected items, in the order they were selected; never null.
     */
    protected List<T> getCheckedItems() {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    /**
     * Items for which this is false are never selected.
     */
    protected boolean isSelectable(T item) {
        return true;
    }

    protected void onItemSelected(T item) {
    }

    protected void onItemDeselected(T item) {
    }

    /**
     * Called when the selection is emptied.
     */
    protected void onSelectionCleared() {
    }

    public void toggleSelection(T item) {
        LinkedHashMap<String, T> map = new LinkedHashMap<>(current());
        String key = getItemKey(item);
        T old = map.remove(key);
        if (old != null) {
            onItemDeselected(old);
        } else if (isSelectable(item) && !filterItem(item)) {
            map.put(key, item);
            onItemSelected(item);
        }
        publish(map);
    }

    public void selectAll() {
        LinkedHashMap<String, T> map = new LinkedHashMap<>(current());
        List<T> items = getItems();
        if (items != null) {
            for (T item : items) {
                if (isSelectable(item) && !filterItem(item) && map.put(getItemKey(item), item) == null) {
                    onItemSelected(item);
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
                if (old.containsKey(key)) {
                    onItemDeselected(item);
                } else if (isSelectable(item) && !filterItem(item)) {
                    map.put(key, item);
                    onItemSelected(item);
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
        for (String key : old.keySet()) {
            if (!map.containsKey(key)) {
                onItemDeselected(old.get(key));
            }
        }
        if (map.size() != old.size()) {
            publish(map);
        }
    }

    /**
     * Empties the selection and leaves action mode.
     */
    public void clearSelection() {
        selectedItems.setValue(new LinkedHashMap<>());
        selectedCount.setValue(0);
        onSelectionCleared();
        if (isActionMode()) {
            actionModeOn.setValue(false);
        }
    }

    /**
     * Empties the selection and leaves action mode.
     */
    public void finishActionMode() {
        clearSelection();
    }

    private LinkedHashMap<String, T> current() {
        LinkedHashMap<String, T> map = selectedItems.getValue();
        return map == null ? new LinkedHashMap<>() : map;
    }

    private void publish(LinkedHashMap<String, T> map) {
        if (map.isEmpty()) {
            finishActionMode();
            return;
        }
        selectedItems.setValue(map);
        if (!isActionMode()) {
            actionModeOn.setValue(true);
        }
        selectedCount.setValue(map.size());
    }
}
