/*
 * A Robolectric test that binds a hand-written TestBinding through DataBindingUtil. It checks that
 * ObservableField changes reach the text view only after the main looper runs, and that LiveData
 * values appear only once the lifecycle owner starts.
 */
package androidx.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The runtime binds a hand-made binding of the generated form to views found by their tags. */
@RunWith(RobolectricTestRunner.class)
public class ViewDataBindingTest {

    /** Generated form: slot 1 is the text view; field 0 an ObservableField, field 1 a LiveData. */
    static class TestBinding extends ViewDataBinding {
        final TextView text;
        ObservableField<String> mTitle;
        LiveData<String> mNote;
        private long mDirtyFlags = 0xffffffffffffffffL;

        TestBinding(DataBindingComponent component, View root) {
            this(component, root, mapBindings(component, root, 2, null, null));
        }

        private TestBinding(DataBindingComponent component, View root, Object[] bindings) {
            super(component, root, 2);
            text = (TextView) bindings[1];
            text.setTag(null);
            ((View) bindings[0]).setTag(null);
            setRootTag(root);
            invalidateAll();
        }

        @Override
        public void invalidateAll() {
            synchronized (this) {
                mDirtyFlags = 0x10L;
            }
            requestRebind();
        }

        @Override
        public boolean hasPendingBindings() {
            return mDirtyFlags != 0;
        }

        void setTitle(ObservableField<String> title) {
            updateRegistration(0, title);
            mTitle = title;
            mDirtyFlags |= 0x4L;
            requestRebind();
        }

        void setNote(LiveData<String> note) {
            mNote = note;
            mDirtyFlags |= 0x8L;
            requestRebind();
        }

        @Override
        protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
            if (fieldId != 0) {
                return false;
            }
            mDirtyFlags |= localFieldId == 0 ? 0x1L : 0x2L;
            return true;
        }

        @Override
        protected void executeBindings() {
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
            String title = mTitle != null ? mTitle.get() : null;
            // The mask 0x1e covers the setTitle, setNote, LiveData-change and invalidateAll bits,
            // so each of these re-reads the LiveData and shows the note ahead of the title; a
            // title change alone (0x1) only rewrites the title.
            if ((dirtyFlags & 0x1eL) != 0) {
                updateLiveDataRegistration(1, mNote);
                String note = mNote != null ? mNote.getValue() : null;
                androidx.databinding.adapters.TextViewBindingAdapter.setText(text, note != null ? note : title);
            } else if ((dirtyFlags & 0x1L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(text, title);
            }
        }
    }

    private static final class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Test
    public void rebindsOnFieldAndLiveDataChanges() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        root.setTag("layout/test_0");
        TextView text = new TextView(context);
        text.setTag("binding_1");
        root.addView(text);

        TestBinding binding = DataBindingUtil.bind(root);
        assertSame(text, binding.text);
        assertSame(binding, DataBindingUtil.getBinding(root));

        ObservableField<String> title = new ObservableField<>();
        title.set("first");
        binding.setTitle(title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", text.getText().toString());

        title.set("second");
        assertEquals("first", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", text.getText().toString());

        Owner owner = new Owner();
        binding.setLifecycleOwner(owner);
        MutableLiveData<String> note = new MutableLiveData<>("note");
        binding.setNote(note);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", text.getText().toString());
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals("note", text.getText().toString());
        note.setValue("changed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("changed", text.getText().toString());
    }
}
