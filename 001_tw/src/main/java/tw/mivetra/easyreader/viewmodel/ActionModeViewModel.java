/*
 * Keeps the multi-select state for a list of T items as observables: a map from each item's key to
 * the item, a selected count, and an on/off flag. Clicks go through onItemClick and
 * onItemLongClick into toggleSelection or openItem. selectAll and invertSelection rebuild the map
 * from getItems. suspendActionMode stores the selection in fields, and onInit puts it back when
 * the bundle's flag is true, so the selection only returns if suspendActionMode ran first.
 */
package tw.mivetra.easyreader.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.ui.base.BaseViewModel;

public abstract class ActionModeViewModel<T> extends BaseViewModel {
	private static final String tag = ActionModeViewModel.class.getSimpleName();

	/**
	 * The map is keyed by getKey(item) and is null, not empty, when nothing is selected. Each
	 * change stores a new map because ObservableField notifies only when set() receives a
	 * different reference.
	 */
	public final ObservableField<HashMap<String, T>> selectedItems = new ObservableField<>();
	private final MutableLiveData<Boolean> actionModeActive = new MutableLiveData<>();

	// 另外將選中的數量統一抽出
	private final MutableLiveData<Integer> selectedCount = new MutableLiveData<>();

	/**
	 * Only suspendActionMode writes these fields, and onInit reads them back.
	 */
	private HashMap<String, T> savedSelection;
	private Integer savedCount;

	public ActionModeViewModel(Context context) {
		super(context);
	}

	private void enterActionMode() {
		actionModeActive.setValue(true);
		selectedItems.set(null);	// 這裡清空
		selectedCount.setValue(null);    // 清空數量
	}

	/**
	 * Works on a copy of the current map, adding the item when its key is absent and removing it
	 * when present. Example: with nothing selected, tapping key a gives {a} with count 1 and turns
	 * the mode on. Tapping a again leaves an empty map, so the selection and count become null and
	 * the mode turns off. The target map is built before enterActionMode clears the fields, so
	 * clearing does not lose it.
	 */
	private void toggleSelection(T item) {
		String key = getKey(item);
		HashMap<String, T> current = selectedItems.get();
		HashMap<String, T> target = new HashMap<>();

		if (current == null) {
			target.put(key, item);
		} else {
			target.putAll(current);
			if (target.get(key) == null) {
				target.put(key, item);
			} else {
				target.remove(key);
			}
		}

		// 只有當真的空了，才退出模式
		if (target.isEmpty()) {
			selectedItems.set(null);
			selectedCount.setValue(null);
			actionModeActive.setValue(false);
		} else {
			// 如果目前還沒開啟模式，才執行進入初始化
			if (!isActionMode()) {
				enterActionMode();
			}
			selectedItems.set(target);
			selectedCount.setValue(target.size());	// 更新數量
		}
	}

	// 判斷是否在選取模式
	public boolean isActionMode() {
		Boolean active = actionModeActive.getValue();
		// A null value, as before anything is set, counts as inactive.
		return active != null && active;
	}

	/**
	 * Replaces the selection with every item from getItems, one entry per distinct key, so
	 * duplicate keys count once. It leaves the mode flag as it is and does nothing when the list
	 * is null or empty.
	 */
	public void selectAll() {
		List<T> all = getItems();
		if (all == null || all.isEmpty()) return;

		HashMap<String, T> target = new HashMap<>();
		for (T item : all) {
			target.put(getKey(item), item);
		}
		selectedItems.set(target);	// 這裡更新勾選狀態
		selectedCount.setValue(target.size());	// 更新數量
	}

	// 暫時中斷，保留目前的選取以便還原
	public void suspendActionMode() {
		// 1. 儲存目前狀態
		savedCount = selectedCount.getValue();
		savedSelection = selectedItems.get();

		// 2. 清空選取並退出模式
		selectedItems.set(null);
		selectedCount.setValue(null);
		// The flag is set to false only when it is currently true, so observers see no new value
		// when the mode was already off.
		Boolean active = actionModeActive.getValue();
		if (active != null && active) {
			actionModeActive.setValue(false);
		}
	}

	@Override
	public void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// A null bundle means first creation, so there is nothing to restore.
		if (savedInstanceState == null) return;

		// The flag comes from the bundle, but the selection and count come from the fields saved
		// by suspendActionMode; if that never ran, both are null.
		boolean mActionMode = savedInstanceState.getBoolean(tag + "_mActionMode");
		actionModeActive.setValue(mActionMode);

		if (mActionMode) {
			selectedItems.set(savedSelection);
			selectedCount.setValue(savedCount);
		}
	}

	@Override
	public void onRestoreState(Bundle outState) {
		super.onRestoreState(outState);
		// Stores the flag under a key prefixed with this class's simple name, which onInit reads
		// back.
		outState.putBoolean(tag + "_mActionMode", isActionMode());
	}

	public abstract String getKey(T item);

	protected abstract List<T> getItems();

	protected abstract void openItem(T item);

	// ---------------- 對外介面 Getter ----------------

	// 選取模式狀態
	public MutableLiveData<Boolean> getActionMode() {
		return actionModeActive;
	}

	// 選取數量
	public MutableLiveData<Integer> getSelectedCountData() {
		return selectedCount;
	}

	// 目前選取的項目
	protected HashMap<String, T> getSelectedItems() {
		return selectedItems.get();
	}

	// 選取數量，沒有時為 0
	protected int getSelectedCount() {
		Integer count = selectedCount.getValue();
		return count == null ? 0 : count;
	}

	// 選取的項目集合
	protected Collection<T> getSelectedValues() {
		HashMap<String, T> map = selectedItems.get();
		// Returns an empty list instead of null; otherwise it returns the map's values view, not a
		// copy.
		if (map == null) return new ArrayList<>(1);
		return map.values();
	}

	// ---------------- 事件處理 ----------------

	// 單點處理：根據狀態決定是「開啟」還是「選取」
	public final void onItemClick(T item) {
		if (isActionMode()) {
			toggleSelection(item);
		} else {
			openItem(item);
		}
	}

	// 長按處理：切換選取
	public final boolean onItemLongClick(T item) {
		// Always returns true, which a long-click listener uses to mark the event as handled, so a
		// long press can start the mode.
		toggleSelection(item);
		return true;
	}

	// Invert the selection of the current items
	public void invertSelection() {
		List<T> all = getItems();
		if (all == null || all.isEmpty()) return;

		HashMap<String, T> current = selectedItems.get();
		HashMap<String, T> target = new HashMap<>();
		if (current != null) target.putAll(current);

		// Toggle each item
		for (T item : all) {
			String key = getKey(item);
			// Example: with items a, b, c and {a} selected, the result is {b, c} with count 2.
			if (target.get(key) == null) {
				target.put(key, item);
			} else {
				target.remove(key);
			}
		}

		// An empty result ends the mode as toggleSelection does, while a non-empty one leaves the
		// flag unchanged.
		if (target.isEmpty()) {
			selectedItems.set(null);
			selectedCount.setValue(null);
			actionModeActive.setValue(false);
		} else {
			selectedItems.set(target);
			selectedCount.setValue(target.size());
		}
	}

	/**
	 * The body is empty; ViewModelProviderFactory calls it when it hands out the instance.
	 */
	@Override
	public void onLoad() {

	}

}
