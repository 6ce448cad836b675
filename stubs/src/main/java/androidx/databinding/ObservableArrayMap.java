/*
 * Stand-in (stubs/) for androidx.databinding.ObservableArrayMap of the data-binding runtime (not
 * served): an ArrayMap that tells its map-changed callbacks (the served ObservableMap's) the key
 * of each put, removal or clear.
 */
package androidx.databinding;

import androidx.collection.ArrayMap;

public class ObservableArrayMap<K, V> extends ArrayMap<K, V> implements ObservableMap<K, V> {
    private transient CallbackRegistry<ObservableMap.OnMapChangedCallback, ObservableMap<K, V>, Object> mListeners;

    @Override
    public void addOnMapChangedCallback(ObservableMap.OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> listener) {
        if (mListeners == null) {
            mListeners = new CallbackRegistry<>(
                    new CallbackRegistry.NotifierCallback<ObservableMap.OnMapChangedCallback, ObservableMap<K, V>, Object>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onNotifyCallback(ObservableMap.OnMapChangedCallback callback,
                                                     ObservableMap<K, V> sender, int arg, Object key) {
                            callback.onMapChanged(sender, key);
                        }
                    });
        }
        mListeners.add(listener);
    }

    @Override
    public void removeOnMapChangedCallback(ObservableMap.OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public V put(K k, V v) {
        V old = super.put(k, v);
        notifyChange(k);
        return old;
    }

    @Override
    public V remove(Object key) {
        // Here only remove(Object) and put notify, even when the removed value is null; the
        // library overrides removeAt, removeAll, retainAll and setValueAt, and skips removed null
        // values.
        boolean had = containsKey(key);
        V old = super.remove(key);
        if (had) {
            notifyChange(key);
        }
        return old;
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            super.clear();
            notifyChange(null);
        }
    }

    private void notifyChange(Object key) {
        if (mListeners != null) {
            mListeners.notifyCallbacks(this, 0, key);
        }
    }
}
