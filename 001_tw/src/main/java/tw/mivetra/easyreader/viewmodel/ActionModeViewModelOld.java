/*
 * Tracks a multi-selection for a list-backed view model. A plain click either toggles an item in a
 * keyed selection map (in action mode) or goes to the single-click handler, and a long click
 * always toggles. Selection state lives in three observables: a mode flag, a count and an
 * insertion-ordered map. The map is always replaced with a new instance, never changed in place.
 * Subclasses supply the item key and the item list. suspendActionMode keeps the selection in
 * fields, and onRestore brings it back only when the Bundle says action mode was on.
 */
package tw.mivetra.easyreader.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import tw.mivetra.easyreader.ui.base.BaseViewModelOld;

/**
 * 有批次處理功能的 VM
 */
public abstract class ActionModeViewModelOld<T> extends BaseViewModelOld {

    private static final String TAG = "ActionModeViewModelOld";

    // 是否為 action mode
    private final MutableLiveData<Boolean> actionModeEnabled = new MutableLiveData<>();
    // 已選數量
    private final MutableLiveData<Integer> selectedCount = new MutableLiveData<>();

    // 已選項目
    public final ObservableField<LinkedHashMap<String, T>> selectedItems = new ObservableField<>();

    /**
     * Kept in memory only: set by suspendActionMode and read by onRestore, never written to the
     * Bundle.
     */
    private Integer savedCount;
    private LinkedHashMap<String, T> savedItems;

    public ActionModeViewModelOld(Context context) {
        super(context);
    }

    /**
     * Called by toggleItem just before it writes the new map and count, so the cleared values are
     * replaced at once.
     */
    private void resetActionMode() {
        actionModeEnabled.setValue(true);
        selectedItems.set(null);
        selectedCount.setValue(null);
    }

    /**
     * 子類別給出 key 值
     */
    public abstract String getKey(T bean);

    /**
     * 子類別給出項目列表
     */
    protected abstract List<T> getItems();

    protected abstract void onSingleClick(T bean);

    /**
     * 勾選 or 取消勾選
     */
    private void toggleItem(T bean) {
        String key = getKey(bean);
        LinkedHashMap<String, T> allItems = selectedItems.get();
        // A fresh map is needed because ObservableField.set does not notify when given the same
        // instance it already holds.
        LinkedHashMap<String, T> newItems = new LinkedHashMap<>();
        if (allItems == null) {
            newItems.put(key, bean);
        } else {
            newItems.putAll(allItems);
            // A second toggle on the same key removes it. Selecting A and then toggling A again
            // leaves an empty map.
            if (newItems.get(key) == null) {
                newItems.put(key, bean);
            } else {
                newItems.remove(key);
            }
        }

        // An empty selection ends action mode and stores null rather than 0; getSelectedCountValue
        // turns that null back into 0.
        if (newItems.isEmpty()) {
            selectedItems.set(null);
            selectedCount.setValue(null);
            actionModeEnabled.setValue(false);
        } else {
            // The first selection, usually from a long click, is what switches action mode on.
            if (!isActionMode()) {
                resetActionMode();
            }
            selectedItems.set(newItems);
            selectedCount.setValue(newItems.size());
        }
    }

    /**
     * 選取所有項目
     */
    public void selectAll() {
        List<T> items = getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashMap<String, T> allItems = selectedItems.get();
        LinkedHashMap<String, T> newItems = new LinkedHashMap<>();
        if (allItems != null) {
            newItems.putAll(allItems);
        }
        for (T bean : items) {
            // Keys that are already selected keep their earlier bean. The mode flag is left as it
            // is.
            if (newItems.containsKey(getKey(bean))) {
                continue;
            }
            newItems.put(getKey(bean), bean);
        }
        selectedItems.set(newItems);
        selectedCount.setValue(newItems.size());
    }

    /**
     * 圈選反相
     */
    public void invertSelection() {
        List<T> items = getItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        LinkedHashMap<String, T> allItems = selectedItems.get();

        // 反選的結果
        LinkedHashMap<String, T> newItems = new LinkedHashMap<>();
        // Example: with items A, B and C, and A selected, the result is B and C. Selected keys
        // that are absent from the current list are dropped.
        for (T bean : items) {
            String key = getKey(bean);
            if (allItems != null && allItems.containsKey(key)) {
                continue;
            }
            newItems.put(key, bean);
        }

        // If every item was selected, the inverse is empty, so action mode ends.
        if (newItems.isEmpty()) {
            selectedItems.set(null);
            selectedCount.setValue(null);
            actionModeEnabled.setValue(false);
        } else {
            selectedItems.set(newItems);
            selectedCount.setValue(newItems.size());
        }
    }

    public boolean isActionMode() {
        Boolean actionMode = actionModeEnabled.getValue();
        // A flag that was never set counts as off.
        return actionMode != null && actionMode;
    }

    public MutableLiveData<Boolean> getActionModeEnabled() {
        return actionModeEnabled;
    }

    public MutableLiveData<Integer> getSelectedCount() {
        return selectedCount;
    }

    protected HashMap<String, T> getSelectedItems() {
        return selectedItems.get();
    }

    protected int getSelectedCountValue() {
        Integer count = selectedCount.getValue();
        return count == null ? 0 : count;
    }

    /**
     * item 的點選
     */
    public final void onItemClick(T bean) {
        if (isActionMode()) {
            toggleItem(bean);
        } else {
            onSingleClick(bean);
        }
    }

    public final boolean onItemLongClick(T bean) {
        toggleItem(bean);
        // Returning true tells the caller the long click was handled.
        return true;
    }

    /**
     * 暫存目前選取狀態
     */
    public void suspendActionMode() {
        // The selection is stashed before it is cleared. The flag is written only when it is on,
        // which avoids an extra emission.
        savedCount = selectedCount.getValue();
        savedItems = selectedItems.get();
        selectedItems.set(null);
        selectedCount.setValue(null);
        if (isActionMode()) {
            actionModeEnabled.setValue(false);
        }
    }

    @Override
    public void onRestore(Bundle data) {
        super.onRestore(data);

        if (data == null) {
            return;
        }

        // A missing key reads as false, which is Bundle.getBoolean's default.
        boolean actionMode = data.getBoolean(TAG + "_mActionMode");
        actionModeEnabled.setValue(actionMode);

        if (actionMode) {
            // savedItems is still null here unless suspendActionMode ran earlier on this instance.
            selectedItems.set(savedItems);
            selectedCount.setValue(savedCount);
        }
    }

    @Override
    public void onSave(Bundle data) {
        super.onSave(data);
        data.putBoolean(TAG + "_mActionMode", isActionMode());
    }

    @Override
    public void onStart() {

    }
}
