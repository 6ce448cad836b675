/*
 * Lists every file in the module's src/main/res/layout folder and asks the generated
 * DataBinderMapperImpl whether it has a binding for it. Each mapped layout is inflated under a
 * themed context, and the binding's root and public view fields are checked. Failures are
 * collected as strings and compared with an empty list at the end, so a single run reports every
 * broken layout. Inflation errors that LeftOut traces to a class named in the README's left-out
 * list are skipped. A final threshold fails the test if the loop matched almost nothing.
 */
package tw.mivetra.easyreader.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.mivetra.easyreader.DataBinderMapperImpl;
import tw.mivetra.easyreader.LeftOut;
import tw.mivetra.easyreader.R;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    /**
     * Every layout the mapper knows inflates under a parent through DataBindingUtil to its binding,
     * whose root and view fields are views of the inflated tree. A binding or view class that the
     * README lists as left out of the build is counted as waiting, not as a failure.
     */
    @Test
    public void everyMappedLayoutBinds() throws Exception {
        // Wraps the application in the AppLightTheme_Compat style, so theme attributes that
        // layouts reference can resolve.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppLightTheme_Compat);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        List<String> failed = new ArrayList<>();
        int mapped = 0, bound = 0;
        // The path is relative to the working directory, which must be the module folder.
        for (String file : new File("src/main/res/layout").list()) {
            // Drops the last four characters, the extension: dialog_read_noti.xml becomes
            // dialog_read_noti.
            String name = file.substring(0, file.length() - 4);
            // Mapper keys take the form layout/<name>_0; an id of 0 means the layout has no
            // binding.
            int id = mapper.getLayoutId("layout/" + name + "_0");
            if (id == 0) continue;
            mapped++;
            // The mapper's id must equal the R.layout field of the same name, read by reflection.
            assertEquals(R.layout.class.getField(name).getInt(null), id);
            ViewDataBinding b;
            try {
                // attachToParent is false, so the parent only supplies layout params and the root
                // stays detached.
                b = DataBindingUtil.inflate(inflater, id, new FrameLayout(ctx), false);
            } catch (RuntimeException e) {
                // A waiting class is skipped without counting as bound or as failed.
                if (!LeftOut.waits(e)) failed.add(name + ": " + e);
                continue;
            }
            bound++;
            assertSame(name, b, DataBindingUtil.getBinding(b.getRoot()));
            // Walks up from the generated impl class to ViewDataBinding, not including it, so
            // fields declared on the abstract binding class are checked too.
            for (Class<?> c = b.getClass(); c != ViewDataBinding.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isPublic(f.getModifiers())) continue;
                    Object v = f.get(b);
                    // An included layout's binding is checked through its root view.
                    if (v instanceof ViewDataBinding) v = ((ViewDataBinding) v).getRoot();
                    if (v instanceof View && !inTree(b.getRoot(), (View) v)) failed.add(name + "." + f.getName());
                    // A view-typed field left null counts as a failure.
                    if (v == null && View.class.isAssignableFrom(f.getType())) failed.add(name + "." + f.getName() + " null");
                }
            }
        }
        assertEquals(new ArrayList<String>(), failed);
        // More than 100 layouts mapped and more than a third of them bound; for example, 120
        // mapped needs at least 41 bound.
        assertTrue(mapped > 100 && bound > mapped / 3);
    }

    /**
     * Climbs from v through getParent and stops when a parent is null or is not a View.
     */
    private static boolean inTree(View root, View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == root) return true;
        }
        return false;
    }
}
