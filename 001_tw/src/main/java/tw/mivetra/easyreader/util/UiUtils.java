/*
 * Static Android UI helpers. Most of them read the app's stored preferences through PrefsHelper
 * and apply them to an activity, context or view: orientation, brightness, theme, locale, indent
 * and toolbar style. setOrientationMode maps an integer mode onto private setters that each call
 * setRequestedOrientation. Snackbar variants all funnel into showSnackbar, and the many width
 * getters add a fixed base to the offset from getLevelBase. The only shared state is the constant
 * arrays of indent strings and toolbar styles. The theme setters (applySettingsTheme,
 * applyCompatTheme, applyLaunchTheme) call Context.setTheme, so they only take effect on views
 * inflated after the call.
 */
package tw.mivetra.easyreader.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.palette.graphics.Palette;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.R;

/**
 * Abstract and made only of static members, so it is used without an instance. The lint
 * suppression covers the fixed-orientation requests made below.
 */
@SuppressLint("SourceLockedOrientationActivity")
public abstract class UiUtils {

    /**
     * Locks the activity to the orientation it currently shows. It combines the configuration's
     * portrait or landscape flag with the display rotation to pick the normal or reverse variant.
     * For example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE, and portrait at ROTATION_90
     * gives REVERSE_PORTRAIT.
     */
    private static void applySensorOrientation(Activity activity) {
        if (activity == null) return;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Configuration configuration = activity.getResources().getConfiguration();
        int orientation;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            // just force reset
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(orientation);
    }
    /**
     * A view can have only one parent, and adding a view that already has one throws, so this
     * frees the child to be attached elsewhere. Parents that are not a ViewGroup are left as they
     * are.
     */
    public static void detachFromParent(View child) {
        if (child == null) return;

        if (child.getParent() != null) {
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
        }
    }

    /**
     * resolveAttribute is called with resolveRefs true, so references are followed and data holds
     * the final value, such as a colour int or a dimension packed in complex form. It does not
     * check whether the attribute exists in the theme.
     */
    public static int getThemeAttributeData(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    /**
     * The resource id the attribute finally resolved to, for example a style or drawable. It is
     * not checked whether resolveAttribute succeeded.
     */
    public static int resolveThemeResourceId(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }
    /**
     * Mode values: 0 follows the sensor freely, 1 locks the current orientation, 2 and 3 follow
     * the sensor within portrait or landscape, 4 to 7 fix landscape, reverse landscape, portrait
     * and reverse portrait, and 999 resets to unspecified. Any other value changes nothing. An
     * IllegalStateException thrown by setRequestedOrientation is swallowed, so the previous
     * orientation stays in force.
     */
    public static void setOrientationMode(Activity activity, int mode) {
        switch (mode) {
            case 0:
                try {
                    setUserOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 1:
                try {
                    applySensorOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 2:
                try {
                    setSensorPortraitOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 3:
                try {
                    setSensorLandscapeOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 4:
                try {
                    setLandscapeOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 5:
                try {
                    setReverseLandscapeOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 6:
                try {
                    setPortraitOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 7:
                try {
                    setReversePortraitOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
            case 999:
                try {
                    resetOrientation(activity);
                    break;
                } catch (IllegalStateException e) {
                    break;
                }
        }
    }

    /**
     * Posts the notification only when POST_NOTIFICATIONS is currently granted; otherwise it is
     * dropped without any feedback.
     */
    public static void notifyIfPermitted(Context context, int id, Notification notification) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(id, notification);
        }
    }
    /**
     * Colours every case-insensitive occurrence of part in text, starting the search at
     * startIndex. A maxIndex of 0 or less means no upper limit; otherwise the loop stops at the
     * first match that begins after maxIndex. For example, text "Abc abc" with part "ab" and
     * startIndex 0 colours the ranges 0–2 and 4–6.
     */
    private static void highlightMatches(
            TextView view,
            int startIndex,
            int maxIndex,
            String text,
            String part,
            int colorResId) {
        // Blank or null text returns before setText, so the view keeps whatever it showed before.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next line
        // depends on.
        view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) view.getText();
        // Lowercasing with a fixed Locale.US keeps the comparison independent of the device
        // language. Match indices in str are used directly on the original text, which assumes
        // lowercasing keeps the length the same.
        String str = text.toLowerCase(Locale.US);
        String part1 = part.toLowerCase(Locale.US);
        // an empty search term would match at the same index forever
        if (part1.isEmpty()) {
            return;
        }

        // Searching again from i + 1 also finds overlapping matches: "aa" in "aaa" matches at 0
        // and at 1.
        for (int i = str.indexOf(part1, startIndex); i >= 0; i = str.indexOf(part1, i + 1)) {
            if (maxIndex > 0 && i > maxIndex) {
                break;
            }
            // A fresh span object is created for each match, because setting the same span object
            // again would move it rather than add another.
            ForegroundColorSpan span = new ForegroundColorSpan(
                    ContextCompat.getColor(view.getContext(), colorResId));
            spannable.setSpan(span, i, i + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static void setMenuItemVisible(Menu menu, int menuItem, boolean visible) {
        if (menu == null) return;
        MenuItem item = menu.findItem(menuItem);
        if (item == null) return;
        item.setVisible(visible);
    }

    /**
     * Sets the four colours the refresh spinner cycles through while it spins.
     */
    public static void applyRefreshColors(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
    }

    /**
     * Picks the dark or light settings style from the stored current theme. It has to run before
     * the screen inflates its views.
     */
    public static void applySettingsTheme(Context context) {
        boolean isDark = PrefsHelper.getInstance(context).isCurAppThemeDark();
        if (isDark) {
            context.setTheme(R.style.AppDarkTheme_Settings);
        } else {
            context.setTheme(R.style.AppLightTheme_Settings);
        }
    }

    /**
     * Per-window override: values from 0 to 1 set a fixed level, and BRIGHTNESS_OVERRIDE_NONE goes
     * back to the system value (see resetScreenBrightness). The attributes must be written back
     * with setAttributes for the change to apply. A NullPointerException, for example from a
     * missing window, is ignored.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        if (activity == null) return;
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness;
            window.setAttributes(params);
        } catch (NullPointerException e) {
        }
    }
    /**
     * With force true the current theme is left untouched. Otherwise the dark or light Compat
     * style is chosen from the stored current theme.
     */
    public static void applyCompatTheme(Context context, boolean force) {
        if (force) {
            // do nothing
        } else {
            boolean isDark = PrefsHelper.getInstance(context).isCurAppThemeDark();
            if (isDark) {
                context.setTheme(R.style.AppDarkTheme_Compat);
            } else {
                context.setTheme(R.style.AppLightTheme_Compat);
            }
        }
    }
    public static Toast showToast(Context context, int stringResId) {
        Toast toast = Toast.makeText(context, stringResId, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * Text longer than 35 characters is cut to its first 35 and ends with "…". A 40-character
     * message therefore shows 36 characters. A null text throws on length().
     */
    public static Toast showToastText(Context context, String text) {
        int textSize = text.length();
        int maxTextSize = 35;
        if (textSize > maxTextSize) {
            text = text.substring(0, maxTextSize) + "…";
        }
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * longIt selects LENGTH_LONG over LENGTH_SHORT. The anchor, which makes the snackbar sit above
     * that view, is only set when given. The action button is only added when both its text and
     * its listener are non-null.
     */
    public static Snackbar showSnackbar(
            View v,
            String text,
            boolean longIt,
            View anchorView,
            String actionText,
            View.OnClickListener actionListener) {
        int duration = Snackbar.LENGTH_SHORT;
        if (longIt) {
            duration = Snackbar.LENGTH_LONG;
        }
        Snackbar snackbar = Snackbar.make(v, text, duration);
        if (anchorView != null) {
            snackbar.setAnchorView(anchorView);
        }
        if (actionText != null && actionListener != null) {
            snackbar.setAction(actionText, actionListener);
        }
        snackbar.show();
        return snackbar;
    }
    /**
     * The cast truncates toward zero. For example, 10 dp at density 2.625 is 26.25 px and returns
     * 26.
     */
    public static int dpToPx(Context context, int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return (int)px;
    }

    /**
     * Indent strings of one to four full-width spaces, indexed by the stored space count minus
     * one.
     */
    private static final String[] indentStrings = {"　", "　　", "　　　", "　　　　"};
    /**
     * A count below 1 gives an empty string, and counts 1 to 4 select the matching entry. A stored
     * count above 4 would index past the array and throw.
     */
    public static String getIndentString(Context context) {
        int spaces = PrefsHelper.getInstance(context).getSpaces();
        return spaces < 1 ? "" : indentStrings[spaces - 1];
    }
    /**
     * Decodes the resource into a bitmap and returns the RGB of the Palette's most populous
     * swatch. It falls back to white when decoding fails or no swatch is found.
     */
    public static int getDominantColor(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if(bitmap != null && !bitmap.isRecycled()) {
            Palette palette = Palette.from(bitmap).generate();
            Palette.Swatch swatch = palette.getDominantSwatch();
            if ( swatch == null ) return Color.WHITE;
            return swatch.getRgb();
        }
        return Color.WHITE;
    }

    /**
     * Same lookup as getIndentString but with a PrefsHelper the caller already holds, so the same
     * 1 to 4 range applies.
     */
    public static String getIndentFromPrefs(PrefsHelper prefsHelper) {
        int spaces = prefsHelper.getSpaces();
        String indentString = spaces < 1 ? "" : indentStrings[spaces - 1];
        return indentString;
    }
    /**
     * On API 30 and above, this is the window bounds height minus the top and bottom system bar
     * insets; for example, bounds 0–2400 with insets of 80 and 48 give 2272. Below API 30, only
     * the top inset is taken from the display metrics height. getRootWindowInsets must return
     * non-null, which means the decor view has to be attached.
     */
    public static int getUsableScreenHeight(Activity activity) {
        Window window = activity.getWindow();
        View view = window.getDecorView();
        Insets insets = ViewCompat.getRootWindowInsets(view)
                .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());

        // getInsetsIgnoringVisibility counts the bars even when they are hidden, so the result
        // does not change when the reader toggles fullscreen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            return bounds.bottom - bounds.top - insets.top - insets.bottom;
        }
        else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels - insets.top;
        }
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE drops the per-window override set by setScreenBrightness, so the
     * window returns to the system brightness.
     */
    public static void resetScreenBrightness(Activity activity) {
        if (activity == null) return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
    }

    /**
     * On API 30 and above this is the full window bounds width. Below that, the display metrics
     * width is used, and in landscape the left and right system bar insets and the safe cutout
     * insets are added back. For example, 2160 with a 126 px right bar and an 80 px left cutout
     * gives 2366. If no root insets are available yet, the plain metrics width is returned.
     */
    public static int getUsableScreenWidth(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Rect bounds = activity.getWindowManager()
                    .getCurrentWindowMetrics().getBounds();
            return bounds.right - bounds.left;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            if (UiUtils.isLandscape(activity)) {
                Window window = activity.getWindow();
                View view = window.getDecorView();
                WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(view);
                if (insetsCompat != null) {
                    Insets bars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    DisplayCutoutCompat cutoutCompat = insetsCompat.getDisplayCutout();
                    int navBarInsets = 0;
                    int cutoutInsets = 0;
                    navBarInsets += bars.left + bars.right;
                    if (cutoutCompat != null) {
                        cutoutInsets += cutoutCompat.getSafeInsetLeft() + cutoutCompat.getSafeInsetRight();
                    }
                    width += navBarInsets;
                    width += cutoutInsets;
                }
            }
            return width;
        }
    }
    /**
     * Only cutout rectangles that start at the top edge count. A rectangle touching the left edge
     * sets the left inset to its right coordinate, and one ending at width sets the right inset to
     * its own width; the widest of each is kept. For example, with width 1080, (0,0,120,80) gives
     * left 120 and (960,0,1080,80) gives right 120. Top and bottom always stay 0.
     */
    public static Rect getCutoutInsets(int width, DisplayCutoutCompat cutout) {
        Rect insets = new Rect(0, 0, 0, 0);
        List<Rect> rects = cutout.getBoundingRects();

        for (Rect rect : rects) {
            if (rect.top > 0) continue; // only cutouts touching the top edge

            if (rect.left == 0 && rect.right > insets.left) {
                insets.left = rect.right;
            }
            if (rect.right == width && rect.right - rect.left > insets.right) {
                insets.right = rect.right - rect.left;
            }
        }

        return insets;
    }
    /**
     * Looks up the framework's search text field id by name at runtime and searches v's subtree
     * for it.
     */
    public static EditText findSearchEditText(View v) {
        int id = v.getResources().getIdentifier("android:id/search_src_text", null, null);
        return v.findViewById(id);
    }

    /**
     * Works on a copy of the configuration so that the context's own resources are not changed.
     * forceFontScale pins the text scale to 1.0, ignoring the system font size setting.
     */
    public static Context createLocaleContext(Context context, boolean forceFontScale) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());

        if (forceFontScale) {
            config.fontScale = 1.0f;
        }

        // Under the language option checked here, the locale follows the big5 boolean resource
        // (traditional when true, simplified when false). Otherwise the language option chosen on
        // the next branch decides, with simplified Chinese as the fallback.
        if (PrefsHelper.getInstance(context).isLanguageCode2()) {
            boolean is_big5 = res.getBoolean(R.bool.big5);
            if (is_big5) {
                config.setLocale(Locale.TRADITIONAL_CHINESE);
            }
            else {
                config.setLocale(Locale.SIMPLIFIED_CHINESE);
            }
        }
        else if (PrefsHelper.getInstance(context).isLanguageCode0()) {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        } else {
            config.setLocale(Locale.SIMPLIFIED_CHINESE);
        }

        return context.createConfigurationContext(config);

    }

    /**
     * mutate() gives the drawable its own state, so tinting it does not recolour other drawables
     * loaded from the same resource. The bounds are set to the intrinsic size so it can be drawn
     * straight away, for example as a compound drawable.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable icon = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(icon, color);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        return icon;
    }
    /**
     * With automatic switching, the light theme applies while the hour is in the range [daySwitch,
     * nightSwitch). For example, with 7 and 19, hour 18 is light and hour 19 is dark. If daySwitch
     * is not below nightSwitch, the result is always dark. The chosen theme, menu and list text
     * sizes and the language are then stored as the current values.
     */
    public static void updateNightMode(Context context) {
        boolean isLight = PrefsHelper.getInstance(context).isLightTheme();
        if ( PrefsHelper.getInstance(context).isAutoSwitchMode()) {
            int daySwitch = PrefsHelper.getInstance(context).getDaySwitch();
            int nightSwitch = PrefsHelper.getInstance(context).getNightSwitch();
            int currentHour = TimeUtils.getCurrentHour();
            isLight = (currentHour >= daySwitch && currentHour < nightSwitch);
        }
        PrefsHelper.getInstance(context).setCurAppTheme(isLight);
        PrefsHelper.getInstance(context).saveCurMenuTextSize();
        PrefsHelper.getInstance(context).saveListMenuTextSize();
        PrefsHelper.getInstance(context).saveCurLanguage();
    }
    /**
     * Toolbar overlay styles indexed by menu text size 0 to 3, from small to very large;
     * lightToolbarThemes uses the same order.
     */
    private static final int darkToolbarThemes[] = {
            R.style.toolbar_theme_overlay_dark_small,
            R.style.toolbar_theme_overlay_dark,
            R.style.toolbar_theme_overlay_dark_large,
            R.style.toolbar_theme_overlay_dark_very_large,
    };
    private static final int lightToolbarThemes[] = {
            R.style.toolbar_theme_overlay_light_small,
            R.style.toolbar_theme_overlay_light,
            R.style.toolbar_theme_overlay_light_large,
            R.style.toolbar_theme_overlay_light_very_large,
    };
    /**
     * The stored menu text size indexes one of the two arrays, so it must be 0 to 3. The stored
     * current theme decides whether the dark or the light array is used.
     */
    public static int getThemeStyle(Context context) {
        int toolbarTheme = 0;
        int size = PrefsHelper.getInstance(context).getCurMenuTextSize();
        if (PrefsHelper.getInstance(context).isCurAppThemeDark()) {
            toolbarTheme = darkToolbarThemes[size];
        } else {
            toolbarTheme = lightToolbarThemes[size];
        }
        return toolbarTheme;
    }
    public static int getPopupTheme(Context context) {
        return getThemeStyle(context);
    }
    public static int getPopupThemeRes(Context context) {
        return getThemeStyle(context);
    }
    /**
     * Focus is requested first because showSoftInput is meant for the view that currently has
     * input focus.
     */
    public static void showKeyboard(View view) {
        view.requestFocus();
        ((android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

     /**
      * Reads the system brightness setting: -1 when the setting is absent, and 0 when the read
      * throws.
      */
     public static int getScreenBrightnessSetting(Context context) {
        int result = 0;
        try {
            ContentResolver cr = context.getContentResolver();
            result = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Computes (value + 1) * 25 in integers, then divides by 100 as a float. For example, a stored
     * 3 gives 4 * 25 = 100, which returns "1.0".
     */
    public static String getBrightnessText(Context context) {
        return Float.toString((PrefsHelper.getInstance(context).getTtsSpeed()+1)*25/100.0f);
    }

    // Only evaluated on API 26; the result is cached per context class.
    public static boolean isWindowTranslucent(Context context, boolean ignoreCache) {
        boolean isTranslucent = false;
        // On every other API level the method returns false without touching the cache.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // The cache key is the context's class name, so all instances of one activity class
            // share the stored answer. ignoreCache forces a fresh evaluation, which then
            // overwrites the stored value.
            String key = context.getClass().getCanonicalName();
            if (!ignoreCache && PrefsHelper.getInstance(context).hasSdkScopedFlag(key)) {
                return PrefsHelper.getInstance(context).getSdkScopedFlag(key);
            }
            // Reflection reads the framework's Window attribute set from the context's theme and
            // asks ActivityInfo.isTranslucentOrFloating about it. Any failure leaves false, and
            // false is then cached like a real answer.
            try {
                Class<?> cls = Class.forName("com.android.internal.R$styleable");
                Field field = cls.getField("Window");
                int[] ids = (int[]) field.get(null);
                Method method = Context.class.getDeclaredMethod("obtainStyledAttributes", int[].class);
                method.setAccessible(true);
                TypedArray ta = (TypedArray) method.invoke(context, ids);
                method = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                method.setAccessible(true);
                isTranslucent = (Boolean) method.invoke(null, ta);
                try {
                    method.setAccessible(false);
                } catch (Exception e) {

                }
            } catch (Exception e) {

            }
            PrefsHelper.getInstance(context).setSdkScopedBoolean(key, isTranslucent);
        }
        return isTranslucent;
    }

    private static void setPortraitOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private static void setReversePortraitOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    private static void setUserOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private static void setLandscapeOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private static void setReverseLandscapeOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    private static void setSensorLandscapeOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private static void setSensorPortraitOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    private static void resetOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * All the width getters below return a fixed base plus getLevelBase(number). For example,
     * getIndentWidth12(3) is 12 + 12 = 24, and getPaddingWidth14(2) is 14 + 6 = 20.
     */
    public static int getIndentWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    public static int getPaddingWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    public static int getPaddingWidth14(int number) {
        return 14 + getLevelBase(number);
    }

    public static int getMarginWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    public static int getInsetWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    public static int getOffsetWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    public static int getInsetWidth18(int number) {
        return 18 + getLevelBase(number);
    }

    public static int getOffsetWidth14(int number) {
        return 14 + getLevelBase(number);
    }

    public static int getTrailWidth12(int number) {
        return 12 + getLevelBase(number);
    }

    /**
     * Level 1 adds 2, level 2 adds 6, level 3 adds 12, and any other value, including 0 and
     * negatives, adds 0.
     */
    private static int getLevelBase(int type) {
        switch (type) {
            case 1:
                return 2;
            case 2:
                return 6;
            case 3:
                return 12;
            default:
                return 0;
        }
    }

    public static int getOffsetWidth16(int number) {
        return 16 + getLevelBase(number);
    }

    public static int getEdgeWidth18(int input) {
        return 18 + getLevelBase(input);
    }

    public static int getHeadWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    public static int getTailWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    /**
     * Unlike the level-based getters, this grows linearly with the input: 3 gives 3 * 2 + 14 = 20.
     */
    public static int getDoubledWidth14(int input) {
        return input * 2 + 14;
    }

    public static boolean isLandscape(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Short duration with no anchor or action.
     */
    public static Snackbar showSimpleSnackbar(View v, String text) {
        return UiUtils.showSnackbar(v, text, false, null, null, null);
    }

    /**
     * Always long duration, so the user has time to press the action.
     */
    public static Snackbar showSnackbarWithAction(
            View v,
            String text,
            String actionText,
            View.OnClickListener actionListener) {
        return UiUtils.showSnackbar(v, text, true, null, actionText,
                actionListener);
    }

    private static Drawable loadDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Snackbar showSnackbarWithFlag(
            View v,
            String text,
            boolean longIt) {
        return UiUtils.showSnackbar(v, text, longIt, null, null, null);
    }

    /**
     * The colour resource is resolved to an int first, and the drawable is then mutated and tinted
     * by tintDrawable. A missing drawable resource throws.
     */
    public static Drawable getTintedDrawable(
            Context context,
            int drawableResId,
            int colorResId) {
        Drawable drawable = UiUtils.loadDrawable(context, drawableResId);
        return tintDrawable(drawable, ContextCompat.getColor(context, colorResId));
    }

    public static int getEdgeWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    public static int getRailWidth14(int input) {
        return 14 + getLevelBase(input);
    }

    public static int getBodyWidth14(int input) {
        return 14 + getLevelBase(input);
    }

    public static int getRailWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    public static int getSpacingWidth14(int input) {
        return 14 + getLevelBase(input);
    }

    /**
     * Returns the same drawable resource whatever context is passed.
     */
    public static int getReaderModeIcon (Context context) {
        return R.drawable.outline_chrome_reader_mode_white_24;
    }
    public static int getSpacingWidth18(int input) {
        return 18 + getLevelBase(input);
    }

    public static int getGapWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    public static int getBodyWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    public static int getSlotWidth12(int input) {
        return 12 + getLevelBase(input);
    }

    /**
     * Uses R.color.search_highlight as the highlight colour.
     */
    public static void highlightSearchText(TextView view, int startIndex, int maxIndex, String text, String part) {
        highlightMatches(view, startIndex, maxIndex, text, part, R.color.search_highlight);
    }

    /** The colour of attrId in the context's theme; -1 when the theme has none. */
    public static int getThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        // Also returns -1 when the attribute resolves to something other than a colour int, such
        // as a reference to a colour state list.
        if (!context.getTheme().resolveAttribute(attrId, typedValue, true)
                || typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return -1;
        }
        return typedValue.data;
    }

    /** colorPrimary of the theme style (AppUtils.getAppTheme); -1 when it gives none. */
    public static int getNotificationColor(Context context, int theme) {
        // The TypedArray reads colorPrimary from the given style. It must be recycled after the
        // read so its storage can be reused.
        android.content.res.TypedArray a = context.obtainStyledAttributes(theme, new int[]{androidx.appcompat.R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public static int getNotificationIcon(Context context) {
        return AppUtils.getCurrentLauncherIconRes(context);
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    // The names the callers use for the members above.
    public static Toast showToastRes(Context context, int stringResId) { return showToast(context, stringResId); }
    public static Toast showMessage(Context context, String text) { return showToastText(context, text); }
    public static int getAttrColor(Context context, int attrId) { return getThemeColor(context, attrId); }
    public static int getAttrResId(Context context, int attrId) { return resolveThemeResourceId(context, attrId); }
    public static EditText getSearchEditText(View v) { return findSearchEditText(v); }
    /**
     * Returns the same field as findSearchEditText, typed as its TextView superclass.
     */
    public static TextView findSearchTextView(View v) { return findSearchEditText(v); }
    public static void setupRefreshLayout(SwipeRefreshLayout refreshLayout) { applyRefreshColors(refreshLayout); }
    public static void applyTheme(Context context, boolean force) { applyCompatTheme(context, force); }

    /** The app's theme for a screen opened from outside, before the user's theme settings apply. */
    public static void applyLaunchTheme(Context context) { context.setTheme(AppUtils.getAppTheme(context)); }
    /**
     * The return type is inferred at the call site, so a mismatched expected type only fails when
     * the cast happens.
     */
    public static <T extends View> T findView(View v, int id) { return v.findViewById(id); }
    /** Display cutouts exist from Android 9 (API 28) on. */
    public static boolean isDisplayCutoutSupported(Activity activity) { return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }
    /**
     * Unlike showToast(Context, String), the text is not shortened and no Toast is returned.
     */
    public static void showLongToast(Context context, String text) { Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }
    public static Toast showToast(Context context, String text) { return showToastText(context, text); }
}
