/*
 * Stand-in (stubs/) for androidx.databinding.ObservableField of the data-binding runtime (not
 * served): a value that notifies its observers when set to another object.
 */
package androidx.databinding;

import java.io.Serializable;

public class ObservableField<T> extends BaseObservable implements Serializable {
    private T mValue;

    public ObservableField() {
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
