package tw.mivetra.easyreader.ui.mynovels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.main.MainActivity;

/** Shared steps of the list tests (not a test): open a page, wait, answer the dialog shown. */
final class Lists {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (not null, not false). */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400 && !there(value.get()); i++) {
            idle();
            Thread.sleep(25);
        }
        return value.get();
    }

    /** Waits until a database read off the main thread gives the value. */
    static <T> T awaitDb(Callable<T> read) throws InterruptedException {
        return await(() -> {
            try {
                T t = tw.mivetra.easyreader.work.DownloadWorkTest.off(read);
                return there(t) ? t : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static boolean there(Object o) {
        return o != null && !Boolean.FALSE.equals(o);
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Sets the screen up and keeps it for {@link #closeAll}. */
    static <A extends Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Destroys the screens opened here (their bus listeners stay registered and answer a later test's dialogs otherwise). */
    static void closeAll() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        idle();
    }

    /** The main screen's "my novels" tab on the given page; its fragment. */
    static <F extends Fragment> F myNovelsPage(int page, Class<F> cls) throws InterruptedException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        tw.mivetra.easyreader.util.PrefsHelper.getInstance(app).updateVersionCode(tw.mivetra.easyreader.util.AppUtils.getVersionCode(app), 0); // a later start: no changelog over the page
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.tool_btn_novels).performClick();
        idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ViewPager) host.requireView().findViewById(R.id.view_pager)).setCurrentItem(page, false);
        return await(() -> {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.isResumed()) return cls.cast(f);
            }
            return null;
        });
    }

    /** The fragment an activity shows in its fragment_container. */
    static <F extends Fragment> F shown(FragmentActivity a, Class<F> cls) throws InterruptedException {
        return await(() -> cls.cast(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    /** The dialog shown last (the app's dialogs are AppCompat's or the platform's AlertDialog). */
    static Dialog dialog() throws InterruptedException {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
    }

    private static void press(Dialog d, int button) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button)).performClick();
        idle();
    }

    /** Types into the shown edit dialog and presses OK. */
    static void typeOk(String text) throws InterruptedException {
        Dialog d = dialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class, null)).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void ok() throws InterruptedException {
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a row of the shown choice dialog. */
    static void choose(int which) throws InterruptedException {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView())
                .performItemClick(null, which, which);
        idle();
    }

    /** Taps the view showing this text in the shown dialog. */
    static void tapText(String text) throws InterruptedException {
        Dialog d = dialog();
        View v = await(() -> find(d.getWindow().getDecorView(), TextView.class, text));
        if (v == null) { StringBuilder sb = new StringBuilder(); dump(d.getWindow().getDecorView(), "", sb); throw new AssertionError(d + "\n" + sb); }
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void dump(View v, String p, StringBuilder sb) {
        sb.append(p + v + (v instanceof TextView ? " " + ((TextView) v).getText() : "") + " " + v.getWidth() + "x" + v.getHeight() + "\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), p + "  ", sb);
    }

    private Lists() {
    }
}
