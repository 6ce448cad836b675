/*
 * Inflates dialog_read_noti through DataBindingUtil with no parent and checks that the generated
 * binding's setters drive its views. The title text follows titleText. The message view is hidden
 * for a null messageText and comes back with its text once a message is set.
 */
package tw.mivetra.easyreader.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.mivetra.easyreader.R;

/** The present DialogReadNotiBindingImpl bound to the real dialog_read_noti layout. */
@RunWith(RobolectricTestRunner.class)
public class DialogReadNotiBindingTest {

    @Test
    public void boundViewsFollowTheVariables() {
        DialogReadNotiBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(RuntimeEnvironment.getApplication()), R.layout.dialog_read_noti, null, false);
        // inflate must return the generated Impl class, not only something of the abstract binding
        // type.
        assertTrue(binding instanceof DialogReadNotiBindingImpl);

        binding.setTitleText("Chapter 12");
        binding.setMessageText(null);
        // Binding setters schedule their view updates; draining the main looper applies them
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chapter 12", binding.title.getText().toString());
        assertEquals(View.GONE, binding.textview.getVisibility());

        // A later message brings its view back.
        binding.setMessageText("3 new chapters");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 new chapters", binding.textview.getText().toString());
        assertEquals(View.VISIBLE, binding.textview.getVisibility());
    }
}
