package tw.mivetra.easyreader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.List;

import tw.mivetra.easyreader.ui.novel.WebEngine;

/**
 * The host's part of the run command (see Run): starts the app from its launcher alias in
 * Robolectric and walks it by the steps in the system property walk.steps (one per line),
 * printing the screen after each. Not a test of its own: surefire's name patterns skip it.
 * The readers' pages get the web engine's part the reader tests give them (WebEngine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class Walk {

    private ActivityController<? extends Activity> current;
    private final java.util.Deque<ActivityController<? extends Activity>> back = new java.util.ArrayDeque<>();
    private final List<Intent> away = new java.util.ArrayList<>();
    private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;
    private TextToSpeech engine;
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    private final java.util.Map<Class<?>, Integer> startIds = new java.util.HashMap<>();
    private java.util.Set<String> posted = new java.util.HashSet<>();
    private final List<String> notes = new java.util.ArrayList<>();

    @Test
    public void walk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("no launcher activity");
        ActivityInfo alias = launchers.get(0).activityInfo;
        start(main.setComponent(new ComponentName(alias.packageName, alias.name)));
        settle();
        print("start");
        String steps = System.getProperty("walk.steps", "");
        for (String step : steps.split("\n")) {
            if (step.trim().isEmpty()) continue;
            step(step.trim());
            settle();
            print(step.trim());
        }
    }

    private void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(target);
        if (current != null && !current.get().isFinishing()) back.push(current.pause().stop()); // under the new screen
        current = Robolectric.buildActivity(c, intent).setup();
    }

    /** Runs the main looper until the background work is done and follows started activities. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // quiet for a second of the clock: a reader checks for its page 750 ms after it shows
        for (int quiet = 0, i = 0; quiet < 20 && i < 400; i++) {
            // the clock goes forward with the wait, so delayed posts (a page's content load) run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // a speech engine the app made (TTSService's) tells it that it is ready, as a device's does;
            // a device's takes seconds over a line, Robolectric's reports each said at once (the
            // whole novel within a step), so here no line ends: the screen shows the chapter being read
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != engine) {
                shadowOf(engine = tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                tts.setOnUtteranceProgressListener(null);
            }
            noteNotifications();
            if (runServices()) {
                quiet = 0;
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                quiet = 0;
                continue;
            }
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(current.get()).getLastRequestedPermission();
            if (asked != null && asked != answered) { // the system's permission dialog: the user allows
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                current.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                quiet = 0;
                continue;
            }
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                away.add(next); // for another app (a browser, a mail app, a file picker)
            }
            if (current.get().isFinishing()) {
                quiet = 0;
                if (!back.isEmpty()) { // closed: the screen under it comes back
                    current.pause().stop().destroy();
                    current = back.pop().restart().resume();
                }
            }
            quiet++;
            Thread.sleep(50);
        }
    }

    /**
     * As a device: a service the app starts is created once and handed each start (a later start of the
     * same class goes to the same one), and destroyed when it stops itself with its last start's id or
     * the app stops it. True when one was started or destroyed.
     */
    private boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (java.util.Iterator<org.robolectric.android.controller.ServiceController<?>> i = services.values().iterator(); i.hasNext(); ) {
            org.robolectric.android.controller.ServiceController<?> s = i.next();
            org.robolectric.shadows.ShadowService shadow = shadowOf(s.get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(s.get().getClass()))) {
                i.remove();
                s.destroy();
                return true;
            }
        }
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null && stopped.getComponent() != null) {
            org.robolectric.android.controller.ServiceController<?> s = services.remove(Class.forName(stopped.getComponent().getClassName()));
            if (s != null) s.destroy();
            return true;
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null || started.getComponent() == null) return false;
        // Robolectric lists a bind among the starts: a bound service (TTSService) is already the real one
        Object bound = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        if (org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getField(bound, "records").containsKey(started.getComponent())) return true;
        Class<? extends android.app.Service> c = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
        org.robolectric.android.controller.ServiceController<?> s = services.get(c);
        if (s == null) {
            services.put(c, s = Robolectric.buildService(c, started).create());
            startIds.put(c, 0);
        }
        startIds.put(c, startIds.get(c) + 1);
        s.get().onStartCommand(started, 0, startIds.get(c));
        return true;
    }

    /** Keeps each notification the app posts or changes (its title and text), to print with the next screen. */
    private void noteNotifications() {
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            String note = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + (text != null ? ": " + text : "");
            if (shown.add(note) && !posted.contains(note)) notes.add(note);
        }
        posted = shown;
    }

    private void step(String step) throws Exception {
        Activity a = current.get();
        String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
        if (step.startsWith("tap ")) {
            View v = find(arg);
            if (v == null) throw new IllegalArgumentException("no view " + arg);
            // as a touch: the nearest view that takes the click, or the list item it lies in
            for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
                if (t.isClickable()) {
                    t.performClick();
                    break;
                }
                if (t.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) t.getParent();
                    int at = list.getPositionForView(t);
                    list.performItemClick(t, at, list.getItemIdAtPosition(at));
                    break;
                }
            }
        } else if (step.startsWith("type ")) {
            String[] kv = arg.split("=", 2);
            ((EditText) find(kv[0])).setText(kv[1]);
        } else if (step.startsWith("enter ")) {
            // the keyboard's action key (search, go, done) in a text field
            TextView v = (TextView) find(arg);
            if (v == null) throw new IllegalArgumentException("no view " + arg);
            v.onEditorAction(v.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        } else if (step.startsWith("scroll ")) {
            View v = find(arg);
            if (v == null) throw new IllegalArgumentException("no view " + arg);
            v.scrollBy(0, v.getHeight());
        } else if (step.startsWith("hold ")) {
            View v = find(arg);
            if (v == null) throw new IllegalArgumentException("no view " + arg);
            // as a long touch: the nearest view that takes it
            for (View t = v; t != null && !t.performLongClick(); t = t.getParent() instanceof View ? (View) t.getParent() : null) { }
        } else if (step.startsWith("menu ")) {
            // an action mode's menu (a selection) when one is on, else the options menu
            Object mode = a instanceof androidx.appcompat.app.AppCompatActivity ? org.robolectric.util.ReflectionHelpers
                    .getField(((androidx.appcompat.app.AppCompatActivity) a).getDelegate(), "mActionMode") : null;
            Menu menu = mode != null ? ((androidx.appcompat.view.ActionMode) mode).getMenu() : shadowOf(a).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (arg.equals(String.valueOf(item.getTitle())) || arg.equals(idName(item.getItemId()))) {
                    if (mode != null) menu.performIdentifierAction(item.getItemId(), 0);
                    else a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item); // the activity, then its fragments
                    return;
                }
            }
            // else a drawer's item (a reader's commands): opened, the item chosen, it runs once the drawer closes
            for (View nav : views(a.getWindow().getDecorView(), com.google.android.material.navigation.NavigationView.class)) {
                Menu m = ((com.google.android.material.navigation.NavigationView) nav).getMenu();
                for (int i = 0; i < m.size(); i++) {
                    MenuItem item = m.getItem(i);
                    if (!arg.equals(String.valueOf(item.getTitle())) && !arg.equals(idName(item.getItemId()))) continue;
                    if (nav.getParent() instanceof androidx.drawerlayout.widget.DrawerLayout) {
                        ((androidx.drawerlayout.widget.DrawerLayout) nav.getParent()).openDrawer(nav, false);
                    }
                    m.performIdentifierAction(item.getItemId(), 0);
                    if (nav.getParent() instanceof androidx.drawerlayout.widget.DrawerLayout) { // its closing slide does not run here
                        ((androidx.drawerlayout.widget.DrawerLayout) nav.getParent()).closeDrawer(nav, false);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no menu item " + arg);
        } else if (step.equals("wait")) {
            Thread.sleep(1000); // a slow background load (the first Chinese conversion) then shows
        } else if (step.equals("back")) {
            a.onBackPressed();
        } else if (step.startsWith("open ")) {
            Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg));
            // a file comes typed, as a file manager hands it on
            String type = arg.contains("://") ? null : arg.endsWith(".txt") ? "text/plain"
                    : arg.endsWith(".epub") ? "application/epub+zip" : arg.endsWith(".zip") ? "application/zip" : null;
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).setPackage(a.getPackageName());
            List<ResolveInfo> r = a.getPackageManager().queryIntentActivities(view, 0);
            if (r.isEmpty()) throw new IllegalArgumentException("no activity opens " + arg);
            start(view.setComponent(new ComponentName(r.get(0).activityInfo.packageName, r.get(0).activityInfo.name)));
        } else {
            throw new IllegalArgumentException("unknown step " + step + " (tap X, hold X, type ID=TEXT, enter X, scroll X, menu X, wait, back, open URL|FILE)");
        }
    }

    /** The visible view of an id name or a text, in the activity or a shown dialog; the newest window first. */
    private View find(String key) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), key);
            if (v != null) return v;
        }
        return null;
    }

    private static List<View> views(View v, Class<?> type) {
        List<View> found = new java.util.ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v.getId())) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private List<View> roots() {
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        List<View> roots = new java.util.ArrayList<>();
        for (String name : g.getViewRootNames()) {
            View root = g.getRootView(name);
            android.content.Context c = root.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            // the screen on top and its dialogs only (another screen's decor has the application's context)
            if (root != current.get().getWindow().getDecorView() && c != current.get()) continue;
            roots.add(root);
        }
        // as a device stacks them: the screen's own window under its dialogs, whenever each was added
        roots.sort(java.util.Comparator.comparingInt(r -> r.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                ? ((android.view.WindowManager.LayoutParams) r.getLayoutParams()).type : 0));
        return roots;
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + current.get().getClass().getName());
        for (Intent i : away) System.out.println("  to another app: " + i.toUri(0));
        away.clear();
        noteNotifications();
        for (String note : notes) System.out.println("  notification: " + note);
        notes.clear();
        for (View root : roots()) print(root, 1);
        String dir = System.getProperty("walk.shots");
        if (dir != null) shot(new File(dir, String.format("%02d-%s.png", shots++, step.replaceAll("[^\\p{L}\\p{N}]+", "_"))));
    }

    private int shots;

    /** Draws the top screen's windows, each at its place on the screen, into one PNG (walk.shots=DIR). */
    private void shot(File png) {
        View decor = current.get().getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (View root : roots()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v.getId());
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        // a reader's page: the text it was handed, without its markup
        if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL() != null) {
            String page = shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s)<head>.*?</head>|<script.*?</script>|<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            System.out.println("  ".repeat(depth + 1) + "page \"" + (page.length() > 160 ? page.substring(0, 160) + "..." : page) + "\"");
        } else if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
            // a web page (an intro, a login): its address, which this host does not fetch
            System.out.println("  ".repeat(depth + 1) + "url " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }

    private String idName(int id) {
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
