/*
 * Keeps the app's settings behind one lazily built singleton. getInstance reads three resource
 * values once. The private constructor writes the XML defaults and opens six SharedPreferences
 * files, and the getters and setters that follow read and write keys in those files. Most settings
 * live in the default file, where list preferences are stored as numeric strings that the getters
 * parse with Integer.parseInt; per-site values, ad counters, SDK-scoped flags and sync data each
 * have a file of their own. restoreSettings and applyKeyValues turn a list of key/value pairs back
 * into typed entries, and updateVersionCode rewrites keys left by older version codes.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.SettingKeyValue;

/**
 * Only the instance built by getInstance exists, because the constructor is private. Every write
 * below goes through apply(), so the new value is in memory at once and reaches disk in the
 * background.
 */
public class PrefsHelper {

    /**
     * Resource value used as the fallback for prefs_general_hw_acceleration when the user has
     * never set that key; an explicit choice in the default file always wins over it.
     */
    private final boolean hwAccelerated;
    /**
     * Resource flag that picks the default of prefs_readings_display ("0" when set, "1" otherwise)
     * and that isBig5 returns unchanged.
     */
    private final boolean big5;
    /**
     * Entries of the bookshelf line-number list. The stored preference is an index into this
     * array, not the count itself, so getBookshelfLineNumber has to look the count up here.
     */
    private final String[] lineNumberOptions;

    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked check of getInstance
     * also sees every field the constructor assigned.
     */
    private static volatile PrefsHelper instance = null;
    /**
     * Private monitor for getInstance, so code outside this class cannot hold the same lock.
     */
    private static final Object lock = new Object();

    /**
     * The file the preference screens write to. Most keys in this class live here, including
     * version_code and the snapshot keys such as pref_general_cur_language.
     */
    private final SharedPreferences defaultPrefs;
    /**
     * Values keyed by a site or file name suffix, plus the two user-agent strings; applyKeyValues
     * does not write to this file.
     */
    private final SharedPreferences sitesPrefs;
    /**
     * Ad counters and limits under pref_iad_* keys. Neither restoreSettings nor updateVersionCode
     * writes to this file.
     */
    private final SharedPreferences adsPrefs;
    /**
     * Boolean flags whose keys start with the running SDK level; see setSdkScopedBoolean.
     */
    private final SharedPreferences translucentPrefs;
    private final SharedPreferences cookiePrefs;
    /**
     * Sync account, cloud provider and last sync time, copied here from the default file by
     * updateVersionCode.
     */
    private final SharedPreferences syncPrefs;

    /**
     * TTS rates chosen by index: 16 steps of 0.25 from 0.25 to 4, so index 3 is the normal rate
     * 1.0 and index 15 is 4.0.
     */
    private static final float[] speedValues = {
            0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.25f, 2.5f, 2.75f, 3f, 3.25f, 3.5f, 3.75f, 4f
    };

    /**
     * Assigns the resource values first, then writes the XML defaults, then opens and preloads
     * each file, so the first reads through this instance already include the defaults for keys
     * the user never set.
     */
    private PrefsHelper(Context context, boolean hwAccela, boolean big5, String[] options) {
        hwAccelerated = hwAccela;
        this.big5 = big5;
        lineNumberOptions = options;

        // Must run before the preloads below, since it writes into the default file that is loaded
        // next.
        initDefaultPrefs(context);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getAll() waits until the file has been read from disk, so each file is loaded before
        // getInstance hands the instance out and later single-key reads do not block. The returned
        // maps are discarded.
        defaultPrefs.getAll();

        // Each named file is opened with MODE_PRIVATE. The names are part of the on-disk format,
        // so renaming one would leave the values already stored under the old name behind.
        sitesPrefs = context.getSharedPreferences("tw.mivetra.easyreader.SITES", Context.MODE_PRIVATE);
        sitesPrefs.getAll();

        adsPrefs = context.getSharedPreferences("tw.mivetra.easyreader.ADS", Context.MODE_PRIVATE);
        adsPrefs.getAll();

        translucentPrefs = context.getSharedPreferences("tw.mivetra.easyreader.TRANSLUCENT", Context.MODE_PRIVATE);
        translucentPrefs.getAll();

        cookiePrefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
        cookiePrefs.getAll();

        syncPrefs = context.getSharedPreferences("tw.mivetra.easyreader.SYNC", Context.MODE_PRIVATE);
        syncPrefs.getAll();

    }

    /**
     * Walks the pairs and writes each known key with the type its getter reads. Keys that match no
     * branch are ignored. The keys whose branch is empty (download folder, TTS debug, font,
     * default fav category, sync options, app debug, ads reset and filters, offline sites, chapter
     * order, fullscreen and its reminder, background images, and the download-upgraded and
     * prev-selected flags) keep whatever the device already holds. Every element must be a
     * SettingKeyValue, or the cast throws ClassCastException.
     */
    private void applyKeyValues(List keyValues) {
        // One editor serves the whole list and is applied once at the end. A parse exception
        // thrown partway through therefore leaves every pending value unwritten, not half a
        // restore.
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        SettingKeyValue kv;

        for (Object e : keyValues) {
            kv = (SettingKeyValue) e;

            // The key is compared with equals, so a null key throws NullPointerException. The
            // value is used only through toString, so its runtime type matters only through that
            // text.
            if (kv.key.equals("prefs_general_default_page")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_general_app_theme")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_general_auto_switch_mode")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text, such as "1" or "yes", stores false.
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_day_switch")) {
                // Integer settings go through Float.parseFloat and a cast, so "6" and "6.0" both
                // store 6 and "6.9" stores 6, truncated toward zero. Text that is not a number
                // throws NumberFormatException and aborts the whole restore.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_night_switch")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_general_language")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_general_brightness")) {
                // The brightness is restored as an int, which getBrightness reads with getInt,
                // default -1.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_brightness_auto")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_read_direction")) {
                // List preferences are restored as strings, the form their getters pass to
                // Integer.parseInt.
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_general_menu_text_size")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_general_list_text_size")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_general_show_cover")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_get_cover")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_cache_novels")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_cache_imgs")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_search_retrict")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_general_search_result_by_date")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_general_use_proxy")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_general_hw_acceleration")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_folders_download")) {
                // nothing to do here

            } else if (kv.key.equals("pref_manipulate_auto_scroll_wait")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_general_unselected_after_op")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_drawer_position")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_manipulate_hot_key")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_manipulate_click_to_enlarge_pics")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_manipulate_click_to_scroll_t")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_manipulate_smooth_scroll")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_scroll_percentage")) {
                // Stored as an int percentage, the same key getScrollPercentage and
                // scroll_percentage read.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_click_to_back")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_use_vol_key")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_long_press_vol_key")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_swpie_chapters")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_return")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_manipulate_pull_to_refresh")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_long_press")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_auto_scroll_lock")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_auto_scroll_page")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_auto_scroll_dis")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_manipulate_auto_scroll_ts")) {
                // The raw step value: getAutoScrollTs treats anything above 2999 as 99, so
                // restoring a larger number still reads back as 99.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_lock")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_activate_tts_background")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_read_chapter_name")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_double_tap_to_tts")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_back_key_to_stop")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_detect_incoming_calls")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_detect_headset")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_speed")) {
                // getTtsSpeedRate reads this value as an index into speedValues, whose entries run
                // from 0 to 15.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_time")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_manipulate_tts_debug")) {
                // nothing to do here

            } else if (kv.key.equals("prefs_readings_display")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_readings_default_display")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_readings_bookshelf_display")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_readings_font")) {
                // nothing to do here

            } else if (kv.key.equals("pref_readings_force_break")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_spaces")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_readings_blank_lines_before_first_paragraph")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_readings_bookshelf_line_number")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_readings_image_bg")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_readings_show_readlog_2")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_reading_content_bookmark")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_auto_switch_mode")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_content_day_mode")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_screen_timeout")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_readings_immersive_mode")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_status_bar")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_display_cut_off")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_chapter_panel")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_background_repeat")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_background_scroll")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_background_as_img")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_readings_paged_chapter")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_readings_chapter_pos")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_readings_notification")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_fav_clear_cache")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_fav_go_to_lastchapter")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_fav_default_fav_cat")) {
                // nothing to do here

            } else if (kv.key.equals("pref_fav_cat_open_method")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_fav_check_update_on_network")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_fav_auto_check_update_interval")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_fav_check_forum")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_fav_auto_download_new_chapters")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_fav_forum_update_dl")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_fav_be_top")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_plugins_auto_check")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_sync_option") || kv.key.equals("pref_sync_items_v2")) {
                // nothing to do here

            } else if (kv.key.equals("pref_app_compatitable")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_app_debug")) {
                // nothing to do here

            } else if (kv.key.equals("pref_app_launcher_icon")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_app_ads_personal_reset")) {
                // nothing to do here

            } else if (kv.key.equals("pref_ads_interstitial_rotate_lock")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_ads_interstitial_immersive")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_ads_interstitial_mute_v2")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_ads_bookshelf_style")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_readings_ad_pos")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_ads_filter_ads")) {
                // do nothing here

            } else if (kv.key.equals("pref_ads_show_ads_anyway")) {
                // do nothing here

            } else if (kv.key.equals("pref_other_my_novels_prev_selected")) {
                // do nothing here

            } else if (kv.key.equals("pref_notes_sort")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_notes_sort_order")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_bookmark_sort_order")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_misc_bookmark_default_expand_all")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("prefs_fav_sort")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_fav_sort_order")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_dl_sorting")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_dl_order")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_show_downloaded_only")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_show_empty_folders")) {
                editor.putBoolean(kv.key, Boolean.parseBoolean(kv.value.toString()));

            } else if (kv.key.equals("pref_others_my_download_upgraded")) {
                // nothing to do here

            } else if (kv.key.equals("prefs_bookshelf_sort")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_bookshelf_sort_order")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_use_offline_sites")) {
                // nothing to do here

            } else if (kv.key.equals("pref_readings_chapters_sort_old_to_new")) {
                // nothing to do here

            } else if (kv.key.equals("prefs_show_fullscreen_reminder")) {
                // don't apply this

            } else if (kv.key.equals("prefs_readings_fullscreen")) {
                // nothing to do here

            } else if (kv.key.equals("prefs_content_day_text_color")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_content_night_text_color")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_content_day_bg_color")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("prefs_content_night_bg_color")) {
                editor.putString(kv.key, kv.value.toString());

            } else if (kv.key.equals("pref_readings_bg_img_day")) {
                // nothing to do here

            } else if (kv.key.equals("pref_readings_bg_img_night")) {
                // nothing to do here

            } else if (kv.key.equals("prefs_text_size")) {
                // The only key restored as a float. getTextSize reads it with getFloat, so storing
                // it as an int would make that read throw ClassCastException.
                editor.putFloat(kv.key, Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_text_line_height")) {
                // Line height and the two paddings are ints, matching getTextLineHeight,
                // getTextWordPadding and getTextPaddingH.
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("pref_text_word_padding")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));

            } else if (kv.key.equals("prefs_text_padding_h")) {
                editor.putInt(kv.key, (int) Float.parseFloat(kv.value.toString()));
            }
        }

        // apply() puts every queued value into the in-memory map at once, so reads made right
        // after the restore already see it.
        editor.apply();
    }

    /***
     * Applies the given settings, skipping site-specific entries.
     * @param keyValues     list of SettingKeyValue
     */
    public void restoreSettings(List keyValues) {
        // Builds a new list, so the caller's list is left unchanged. Entries whose key starts with
        // "SITES_" are dropped here, before applyKeyValues sees the rest.
        List<SettingKeyValue> filtered = new ArrayList<>();
        for (Object e : keyValues) {
            SettingKeyValue kv = (SettingKeyValue) e;
            // startsWith is case-sensitive, so only the exact upper-case prefix is filtered out.
            if (kv.key.startsWith("SITES_")) {
                continue;
            }
            filtered.add(kv);
        }
        // Every element left is passed on, in the original order. A later duplicate key overwrites
        // an earlier one in the shared editor.
        applyKeyValues(filtered);
    }

    /**
     * Writes defaults from each preference XML. With readAgain set to true the XML is read on
     * every call, but a value already stored is kept; only missing keys get the XML default.
     */
    private void initDefaultPrefs(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_folders, true);
        try {
            // If this throws ClassCastException, the catch drops three keys and runs the same XML
            // again. An exception thrown by the retry is not caught and leaves the constructor.
            PreferenceManager.setDefaultValues(context, R.xml.pref_manipulate, true);
        } catch (ClassCastException e) {
            // Opens its own editor, because the defaultPrefs field is not yet assigned when the
            // constructor calls this method.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove("pref_manipulate_return");
            editor.remove("pref_manipulate_auto_scroll_wait");
            editor.remove("pref_manipulate_double_tap_to_tts");
            // apply() updates the in-memory map at once, so the retry below already sees the three
            // keys removed and writes their defaults.
            editor.apply();
            PreferenceManager.setDefaultValues(context, R.xml.pref_manipulate, true);
        }
        PreferenceManager.setDefaultValues(context, R.xml.pref_manipulate_scroll, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_manipulate_tts, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_reading, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_fav, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_db, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_plugins, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_sync, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_backup_and_restore, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_app, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_app_ads, true);
    }

    /**
     * Double-checked locking. The unlocked check keeps later calls cheap, and the locked check
     * stops two threads that both saw null from building two instances. The context is used only
     * on the first call; later calls ignore the one passed in.
     */
    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Resource values are read once here and stay fixed for the life of the
                    // instance, so later configuration changes do not refresh them.
                    boolean hwAccela = context.getResources().getBoolean(R.bool.hardware_accelerated);
                    boolean big5 = context.getResources().getBoolean(R.bool.big5);
                    String[] options = context.getResources().getStringArray(R.array.pref_readings_bookshelf_line_number_options);
                    instance = new PrefsHelper(context, hwAccela, big5, options);
                }
            }
        }

        // Never null on return: either an earlier call built the instance or this one did.
        return instance;
    }

    /***
     * Stores the current version code and migrates settings written by older versions.
     * @param versionCode       the current version code
     * @param oldVersionCode    the previously stored version code, 0 if none
     */
    public void updateVersionCode(int versionCode, int oldVersionCode) {
        // All migrations share one editor that is applied at the end. The reads below go to the
        // stored file, so a later step sees values as they were before this call, not what an
        // earlier step put into the editor.
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        // version_code is written whatever the old code was; getVersionCode returns 0 until this
        // has run once.
        editor.putInt("version_code", versionCode);
        // An old code of 0 means no version was stored yet, as on a fresh install, so no migration
        // runs and only the new code is written.
        if (oldVersionCode != 0) {
            // The selection migrated below is held here, as the editor's pending values cannot be
            // read back before apply().
            Integer prevSelected = null;
            // Codes 75 through 78 stored the position one lower, so it is raised by one. For
            // example, a stored 1 becomes 2.
            if (oldVersionCode > 74 && oldVersionCode <= 78) {
                prevSelected = getDefaultPrefs().getInt("my_novels_prev_selected", 0) + 1;
                editor.putInt("my_novels_prev_selected", prevSelected);
            }
            if (oldVersionCode < 95) {
                // Before code 95 the default page ran from 1 to 4. Pages 1, 2 and 3 all become
                // page "1", with the old page kept as the selected position; page 4 becomes "3";
                // any other number is left as it is. Text that is not a number throws
                // NumberFormatException.
                int page = Integer.parseInt(getDefaultPrefs().getString("prefs_general_default_page", "4"));
                if (page != 1 && page != 2 && page != 3) {
                    if (page == 4) {
                        editor.putString("prefs_general_default_page", "3");
                    }
                } else {
                    editor.putString("prefs_general_default_page", "1");
                    editor.putInt("my_novels_prev_selected", page);
                    // Overrides the value from the 75–78 step. For an old code in that range, the
                    // page-based choice wins whenever the old page was 1 to 3.
                    prevSelected = page;
                }
            }
            if (oldVersionCode < 96) {
                editor.remove("pref_auto_backup");
                editor.remove("pref_app_debug");
                // The old boolean is mapped to the list value: true becomes "999", which
                // getScreenTimeout treats as never, and false becomes "2", which
                // getScreenTimeoutMillis turns into 30 minutes. If the old key was never set, the
                // XML default stays.
                if (getDefaultPrefs().contains("prefs_readings_keep_screen_on")) {
                    if (getDefaultPrefs().getBoolean("prefs_readings_keep_screen_on", false)) {
                        editor.putString("pref_readings_screen_timeout", "999");
                    } else {
                        editor.putString("pref_readings_screen_timeout", "2");
                    }
                    editor.remove("prefs_readings_keep_screen_on");
                }
            }
            if (oldVersionCode < 127) {
                // Drops the read-log key that pref_readings_show_readlog_2 replaces; the new key
                // falls back to "2" in getShowReadLog.
                editor.remove("pref_readings_show_readlog");
            }
            if (oldVersionCode < 128) {
                // Removing the display choice lets getReadingsDisplay fall back to its big5-based
                // default on the next read.
                editor.remove("prefs_readings_display");
            }
            if (oldVersionCode < 131) {
                // Copies the old index under the new key. The default 3 maps to the rate 1.0 in
                // speedValues.
                int speed = getDefaultPrefs().getInt("pref_tts_speed", 3);
                editor.remove("pref_tts_speed");
                editor.putInt("pref_manipulate_tts_speed", speed);
            }
            if (oldVersionCode < 152) {
                // Sets the flag that isMyDownloadUpgraded reads, so installs older than code 156
                // and 152 report the download list as upgraded.
                editor.putBoolean("pref_others_my_download_upgraded", true);
            }
            if (oldVersionCode < 156) {
                // Prefers the value worked out above, because that one exists only in the pending
                // editor. Otherwise it reads the stored old key with default 2, the same default
                // that getMyNovelsPrevSelected uses.
                editor.putInt("pref_other_my_novels_prev_selected", prevSelected != null
                        ? prevSelected : getDefaultPrefs().getInt("my_novels_prev_selected", 2));
                // Moves the help-learned flag to the key read by isFirstReadNovelsHelp and
                // isShowNavHelp.
                editor.putBoolean("pref_other_read_novels_help_learned",
                        getDefaultPrefs().getBoolean("nav_help_learned_v2", false));
                editor.remove("my_novels_prev_selected");
                editor.remove("nav_help_learned_v2");
                editor.remove("pref_others_is_subscribe");
                editor.remove("pref_others_applovin_need_consent");
                editor.remove("pref_others_applovin_set_consent");
                editor.remove("pref_others_max_books");

                // sync settings move to the sync preferences file
                int cloud = getDefaultPrefs().getInt("pref_sync_cloud", -1);
                String account = getDefaultPrefs().getString("pref_sync_account", null);
                long lastTime = getDefaultPrefs().getLong("pref_sync_last_time", 0L);
                // The sync file gets its own editor and is applied before the main one. Missing
                // values are copied as fallbacks: provider -1, which isSyncOn reads as off, and a
                // last time of 0.
                SharedPreferences.Editor syncEditor = getSyncPrefs().edit();
                syncEditor.putInt("pref_sync_cloud_provider", cloud);
                // An absent account arrives here as null. Android's editor treats putString with
                // null as a removal, so getSyncAccount reports null either way.
                syncEditor.putString("pref_sync_account", account);
                syncEditor.putLong("pref_sync_last_time", lastTime);
                syncEditor.apply();
                editor.remove("pref_sync_cloud");
                editor.remove("pref_sync_account");
                editor.remove("pref_sync_last_time");
            }
        }
        // Applies the migrations together with the new version code in one write.
        editor.apply();
    }

    /***
     * @param favCat        the fav category
     */
    public void setDefaultFavCat(String favCat) {
        // Passing null goes through putString, which removes the key, so hasNoDefaultFavCat
        // becomes true.
        getDefaultPrefs().edit().putString("pref_fav_default_fav_cat", favCat).apply();
    }

    public String getDefaultFavCat() {
        return getDefaultPrefs().getString("pref_fav_default_fav_cat", null);
    }

    /***
     * @param cat           the expanded fav category
     */
    public void setDefaultExpandFavCat(String cat) {
        getDefaultPrefs().edit().putString("pref_fav_default_expand_fav_cat", cat).apply();
    }

    public String getDefaultExpandFavCat() {
        return getDefaultPrefs().getString("pref_fav_default_expand_fav_cat", "19790320");
    }

    public void setMyNovelsPrevSelected(int pos) {
        getDefaultPrefs().edit().putInt("pref_other_my_novels_prev_selected", pos).apply();
    }

    public int getMyNovelsPrevSelected() {
        // Default 2 matches the fallback updateVersionCode uses when it migrates the old key.
        return getDefaultPrefs().getInt("pref_other_my_novels_prev_selected", 2);

    }

    public int getLanguage() {
        // The list preference stores the language as text. Integer.parseInt throws
        // NumberFormatException if that text is not a number.
        String l = getDefaultPrefs().getString("pref_general_language", "2");
        return Integer.parseInt(l);
    }

    public void saveCurLanguage() {
        // Takes a snapshot of the chosen language in pref_general_cur_language. A later change of
        // the choice does not affect getCurLanguage until this runs again.
        getDefaultPrefs().edit().putString("pref_general_cur_language",
                Integer.toString(getLanguage())).apply();
    }

    private int getCurLanguage() {
        // Prefers the snapshot. Before the first saveCurLanguage call it falls back to the chosen
        // language, default "2".
        if (getDefaultPrefs().contains("pref_general_cur_language")) {
            return Integer.parseInt(getDefaultPrefs().getString("pref_general_cur_language", "2"));
        }
        return Integer.parseInt(getDefaultPrefs().getString("pref_general_language", "2"));
    }

    public boolean isLanguageCode0() {
        return getCurLanguage() == 0;
    }

    public boolean isLanguageCode2() {
        return getCurLanguage() == 2;
    }

    public int getAppTheme() {
        String t = getDefaultPrefs().getString("prefs_general_app_theme", "0");
        return Integer.parseInt(t);
    }

    /***
     *
     * @param currentTheme      true stores "0", false stores "1"
     */
    public void setCurAppTheme(boolean currentTheme) {
        // The inverse of the mapping isCurAppThemeDark reads: setCurAppTheme(true) makes it return
        // false, and setCurAppTheme(false) makes it return true.
        getDefaultPrefs().edit().putString("prefs_general_cur_app_theme", currentTheme ? "0" : "1").apply();
    }

    /***
     *
     * @return      true if the current app theme is dark, otherwise false
     */
    public boolean isCurAppThemeDark() {
        // Any value other than "1", including the default "0", counts as not dark.
        String t = getDefaultPrefs().getString("prefs_general_cur_app_theme", "0");
        return t.equals("1");
    }

    public boolean isLightTheme() {
        String t = getDefaultPrefs().getString("prefs_general_app_theme", "0");
        // Reads the chosen theme, not the snapshot isCurAppThemeDark reads, so the two can differ
        // until setCurAppTheme is called.
        return t.equals("0");
    }

    public int getDefaultPage() {
        // Default "3" is the page that updateVersionCode maps an old page 4 to.
        String p = getDefaultPrefs().getString("prefs_general_default_page", "3");
        return Integer.parseInt(p);
    }

    public boolean consumeFirstRationaleDialog() {
        // Returns true the first time it is called; the flag is cleared in the same call, so later
        // calls return false.
        boolean b = getDefaultPrefs().getBoolean("is_first_time_to_show_rationale_dialog", true);
        getDefaultPrefs().edit().putBoolean("is_first_time_to_show_rationale_dialog", false).apply();
        return b;
    }

    public boolean isUseOfflineSites() {
        // Defaults to true, so offline sites are in use until setUseOfflineSites(false) is called.
        return getDefaultPrefs().getBoolean("pref_use_offline_sites", true);
    }

    public void setUseOfflineSites(boolean use) {
        getDefaultPrefs().edit().putBoolean("pref_use_offline_sites", use).apply();
    }

    public int getScreenTimeout() {
        // Holds a list index, except for 999. isScreenTimeoutNever treats 999 as no timeout, and
        // getScreenTimeoutMillis maps it to -1.
        String timeout = getDefaultPrefs().getString("pref_readings_screen_timeout", "999");
        return Integer.parseInt(timeout);
    }

    public boolean isScreenTimeoutNever() {
        return getScreenTimeout() == 999;
    }

    public int getReadingsDisplay() {
        String value = "0";

        // The default depends on the big5 resource: "0" when it is set, "1" otherwise. A fresh
        // install on a big5 build therefore counts as display 0.
        if (!big5) {
            value = "1";
        }

        String d = getDefaultPrefs().getString("prefs_readings_display", value);
        return Integer.parseInt(d);
    }

    public boolean isDisplayZeroOrTwo() {
        int display = getReadingsDisplay();
        // Values 0 and 2 are the ones useTraditionalChinese and the related names below report as
        // true.
        return display == 0 || display == 2;
    }

    public boolean isDisplayBelowTwo() {
        // True for 0 and 1, and also for any negative value.
        return getReadingsDisplay() < 2;
    }

    public boolean isDefaultDisplay() {
        return getDefaultPrefs().getBoolean("prefs_readings_default_display", false);
    }

    public boolean isHwAcceleration() {
        // The resource value is used only as the fallback; an explicit user choice wins.
        return getDefaultPrefs().getBoolean("prefs_general_hw_acceleration", hwAccelerated);
    }

    public boolean isBig5() {
        return big5;
    }

    public boolean isStatusBar() {
        return getDefaultPrefs().getBoolean("pref_readings_status_bar", false);
    }

    public boolean isDisplayCutOff() {
        return getDefaultPrefs().getBoolean("pref_readings_display_cut_off", false);
    }

    public void setDisplayCutOffMisc(boolean hasNotch) {
        // The underscore-prefixed key records whether the device has a cutout. It is kept apart
        // from the user's pref_readings_display_cut_off choice that isDisplayCutOff reads.
        getDefaultPrefs().edit().putBoolean("_pref_other_misc_has_display_cut_off", hasNotch).apply();
    }

    public boolean hasDisplayCutOffMisc() {
        return getDefaultPrefs().getBoolean("_pref_other_misc_has_display_cut_off", false);
    }

    public boolean isBookshelfDisplay() {
        return getDefaultPrefs().getBoolean("prefs_readings_bookshelf_display", false);
    }

    public int getBookshelfLineNumberIndex() {
        // An index into lineNumberOptions, default "2".
        String n = getDefaultPrefs().getString("pref_readings_bookshelf_line_number", "2");
        return Integer.parseInt(n);
    }

    public int getBookshelfLineNumber() {
        // With the default index "2", this returns the third entry of the options array parsed as
        // an int. An index past the end of the array throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(lineNumberOptions[getBookshelfLineNumberIndex()]);
    }

    public void setDayNightSwitch(int day, int night) {
        // Both values go into one editor, so they are applied together.
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putInt("pref_day_switch", day);
        editor.putInt("pref_night_switch", night);
        editor.apply();
    }

    public int getDaySwitch() {
        // Defaults are 6 for the day switch and 18 for the night switch.
        return getDefaultPrefs().getInt("pref_day_switch", 6);
    }

    public int getNightSwitch() {
        return getDefaultPrefs().getInt("pref_night_switch", 18);
    }

    public boolean isAppCompatible() {
        return getDefaultPrefs().getBoolean("pref_app_compatitable", false);
    }

    public int getImageBg() {
        String bg = getDefaultPrefs().getString("pref_readings_image_bg", "0");
        return Integer.parseInt(bg);
    }

    public boolean isImageBgType1() {
        return getImageBg() == 1;
    }

    public float getTextSize() {
        // Read as a float, unlike the other text metrics. applyKeyValues restores it with putFloat
        // to match.
        return getDefaultPrefs().getFloat("prefs_text_size", 1.25f);

    }

    public void setTextSize(float ts) {
        getDefaultPrefs().edit().putFloat("prefs_text_size", ts).apply();
    }

    public int getTextLineHeight() {
        return getDefaultPrefs().getInt("prefs_text_line_height", 125);

    }

    public void setTextLineHeight(int line_height) {
        getDefaultPrefs().edit().putInt("prefs_text_line_height", line_height).apply();
    }

    public int getTextWordPadding() {
        return getDefaultPrefs().getInt("pref_text_word_padding", 0);

    }

    public void setTextWordPadding(int valie) {
        getDefaultPrefs().edit().putInt("pref_text_word_padding", valie).apply();
    }

    public int getTextPaddingH() {
        return getDefaultPrefs().getInt("prefs_text_padding_h", 10);
    }

    public void setTextPaddingH(int value) {
        getDefaultPrefs().edit().putInt("prefs_text_padding_h", value).apply();
    }

    public int getSpaces() {
        String s = getDefaultPrefs().getString("pref_readings_spaces", "-1");
        return Integer.parseInt(s);
    }

    public void incReadBooks() {
        // Counter kept in the ads file. It starts from 0 when absent, and setReadBooks can
        // overwrite it.
        int books = getAdsPrefs().getInt("pref_iad_read_books", 0);
        books += 1;
        getAdsPrefs().edit().putInt("pref_iad_read_books", books).apply();
    }

    public int getReadBooks() {
        return getAdsPrefs().getInt("pref_iad_read_books", 0);
    }

    public void setReadBooks(int n) {
        getAdsPrefs().edit().putInt("pref_iad_read_books", n).apply();
    }

    public void setSubscribe(boolean subscribe) {
        getDefaultPrefs().edit().putBoolean("pref_is_subscribe", subscribe).apply();
    }

    public boolean isSubscribe() {
        return getDefaultPrefs().getBoolean("pref_is_subscribe", false);
    }

    /**
     * Stores the time value as given; getAdStartReadBook returns 0 when none was stored.
     */
    public void setAdStartReadBook(long time) {
        getAdsPrefs().edit().putLong("pref_iad_start_read_book", time).apply();
    }

    public long getAdStartReadBook() {
        return getAdsPrefs().getLong("pref_iad_start_read_book", 0l);
    }

    public int getAutoScrollDis() {
        return getDefaultPrefs().getInt("prefs_manipulate_auto_scroll_dis", 1);
    }

    public void setAutoScrollDis(int dis) {
        getDefaultPrefs().edit().putInt("prefs_manipulate_auto_scroll_dis", dis).apply();
    }

    public int getAutoScrollTs() {
        // Values above 2999 fall back to 99, the default; lower values, including negatives, are
        // returned as stored.
        int v = getDefaultPrefs().getInt("prefs_manipulate_auto_scroll_ts", 99);
        return v > 2999 ? 99 : v;
    }

    public void setAutoScrollTs(int v) {
        getDefaultPrefs().edit().putInt("prefs_manipulate_auto_scroll_ts", v).apply();
    }

    /**
     * With the default ts of 99 this gives (99 + 1) * 10 = 1000 ms; the largest kept value, 2999,
     * gives 30000 ms.
     */
    public int getAutoScrollInterval() {
        // interval in ms: (ts + 1) * 10
        return ((getAutoScrollTs() + 1) * 10);
    }

    public int getScrollPercentage() {
        // Default 95; the value is returned without a range check.
        return getDefaultPrefs().getInt("prefs_manipulate_scroll_percentage", 95);
    }

    public int getAutoScrollWait() {
        // Starts at 2, so text that Integer.parseInt rejects returns 2 instead of throwing.
        int w = 2;
        String ws = getDefaultPrefs().getString("pref_manipulate_auto_scroll_wait", "2");
        try {
            w = Integer.parseInt(ws);
        } catch (NumberFormatException nfe) {
        }
        return w;
    }

    public boolean isAutoScrollLock() {
        return getDefaultPrefs().getBoolean("prefs_manipulate_auto_scroll_lock", false);
    }

    public boolean isUseVolKey() {
        return getDefaultPrefs().getBoolean("prefs_manipulate_use_vol_key", false);
    }

    public boolean isVolKeyLongPressOff() {
        // True when volume keys are off, or when they are on but long press is disabled. The
        // long-press setting alone does not matter while volume keys are off.
        boolean use = isUseVolKey()
                && getDefaultPrefs().getBoolean("pref_manipulate_long_press_vol_key", true);
        return !use;
    }

    public boolean isSwipeChapters() {
        return getDefaultPrefs().getBoolean("pref_manipulate_swpie_chapters", true);
    }

    public boolean isClickToBack() {
        return getDefaultPrefs().getBoolean("prefs_manipulate_click_to_back", true);
    }

    public int getReturnKeyAction() {
        String a = getDefaultPrefs().getString("pref_manipulate_return", "0");
        return Integer.parseInt(a);
    }

    public void setUserAgents(String mobile, String desktop) {
        // Both user agents are written under fixed keys in the sites file in a single apply.
        SharedPreferences.Editor editor = getSitesPrefs().edit();
        editor.putString("_mobile_useragent", mobile);
        editor.putString("_desktop_useragent", desktop);
        editor.apply();
    }

    public void setLauncherIcon(int id) {
        // Stores the id as a string, the form that the list preference and getLauncherIcon use.
        getDefaultPrefs().edit().putString("pref_app_launcher_icon",
                Integer.toString(id)).apply();
    }

    public int getLauncherIcon() {
        String id = getDefaultPrefs().getString("pref_app_launcher_icon", "0");
        return Integer.parseInt(id);
    }

    public boolean isInterstitialRotateLock() {
        return getDefaultPrefs().getBoolean("pref_ads_interstitial_rotate_lock", true);
    }

    public boolean isInterstitialImmersive() {
        return getDefaultPrefs().getBoolean("pref_ads_interstitial_immersive", true);
    }

    public int getInterstitialMute() {
        // The value 1 selects the first check below and 2 the second; the default "2" makes
        // isInterstitialMuteSecond true on a fresh install.
        String m = getDefaultPrefs().getString("pref_ads_interstitial_mute_v2", "2");
        return Integer.parseInt(m);
    }

    public boolean isInterstitialMuteFirst() {
        return getInterstitialMute() == 1;
    }

    public boolean isInterstitialMuteSecond() {
        return getInterstitialMute() == 2;
    }

    public int getAdsBookshelfStyle() {
        String s = getDefaultPrefs().getString("pref_ads_bookshelf_style", "1");
        return Integer.parseInt(s);
    }

    public boolean isAdsBookshelfStyleOne() {
        return getAdsBookshelfStyle() == 1;
    }

    public boolean isAdsBookshelfStyleZero() {
        return getAdsBookshelfStyle() == 0;
    }

    public long getNotificationIntervalMillis() {
        final int nv = getNotification();
        // The stored value counts 30-minute steps: 1 gives 1,800,000 ms, 2 gives 3,600,000 ms, and
        // 0 gives 0. The 1000L makes the product a long, so large settings do not overflow int.
        return nv == 0 ? 0 : (nv * 30 * 60 * 1000L);
    }

    public int getScreenTimeoutMillis() {
        final int interval = getScreenTimeout();
        int millis;
        // 999 and any index not listed, including negatives, take the default branch.
        switch (interval) {
            case 0: millis = 5 * 60 * 1000; break; // 5 minutes
            case 1: millis = 15 * 60 * 1000; break; // 15 minutes
            case 2: millis = 30 * 60 * 1000; break; // 30 minutes
            case 3: millis = 45 * 60 * 1000; break; // 45 minutes
            case 4: millis = 60 * 60 * 1000; break; // 1 hour
            case 5: millis = 180 * 60 * 1000; break; // 3 hours
            default: millis = -1; break; // never
        }
        return millis;
    }

    public int getNotification() {
        // Default "1", so a fresh install gets a 30-minute interval from
        // getNotificationIntervalMillis.
        final String nv = getDefaultPrefs().getString("prefs_readings_notification", "1");
        return Integer.parseInt(nv);
    }

    public int getListTextSize() {
        String s = getDefaultPrefs().getString("pref_general_list_text_size", "0");
        return Integer.parseInt(s);
    }

    public int getMenuTextSize() {
        String s = getDefaultPrefs().getString("pref_general_menu_text_size", "0");
        return Integer.parseInt(s);
    }

    public int getSearchResultByDate() {
        String s = getDefaultPrefs().getString("pref_general_search_result_by_date", "0");
        return Integer.parseInt(s);
    }

    public void setUsingHtmlExtract(String name, boolean use) {
        // One boolean per name in the sites file; the key is the fixed prefix followed by the name
        // as given.
        getSitesPrefs().edit().putBoolean("pref_using_html_extract_" + name, use).apply();
    }

    public void setViewAuthorOnly(String site, String name, boolean use) {
        // The key joins site and name with underscores; for example, site "a" and name "b" give
        // pref_view_author_only_a_b.
        String key = String.format("pref_view_author_only_%s_%s", site, name);
        getSitesPrefs().edit().putBoolean(key, use).apply();
    }

    public void setEncodingPrefix(String name, int value) {
        // Stores an index that getCharsetName maps to a charset. 0 is the default and counts as
        // automatic in isEncodingAuto.
        getSitesPrefs().edit().putInt("pref_other_txt_or_epub_encoding_prefix_" + name, value).apply();
    }

    public int getEncodingPrefix(String name) {
        return getSitesPrefs().getInt("pref_other_txt_or_epub_encoding_prefix_" + name, 0);
    }

    public boolean isEncodingAuto(String name) {
        return getEncodingPrefix(name) == 0;
    }

    public String getCharsetName(String name) {
        // Indexes 0 and 1 and any unknown index all give "utf-8", so an automatic setting still
        // yields a usable charset name here.
        switch (getEncodingPrefix(name)) {
            case 2:
                return "big5";
            case 3:
                return "big5-hkscs";
            case 4:
                return "gbk";
            case 0:
            case 1:
            default:
                return "utf-8";
        }
    }

    public boolean isViewAuthorOnly(String site, String name) {
        String key = String.format("pref_view_author_only_%s_%s", site, name);
        // Uses the same key format as setViewAuthorOnly; returns false when the key was never set.
        return getSitesPrefs().getBoolean(key, false);
    }

    public boolean isBrightnessAuto() {
        return getDefaultPrefs().getBoolean("prefs_general_brightness_auto", true);
    }

    public int getBrightness() {
        // -1 when no brightness has been stored.
        return getDefaultPrefs().getInt("prefs_general_brightness", -1);
    }

    public void setBrightnessAuto(boolean yes) {
        getDefaultPrefs().edit().putBoolean("prefs_general_brightness_auto", yes).apply();
    }

    public void setBrightness(int br) {
        getDefaultPrefs().edit().putInt("prefs_general_brightness", br).apply();
    }

    public void setContentDayMode(boolean day) {
        // Removing the auto override makes isContentDayMode read this manual value at once.
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putBoolean("prefs_content_day_mode", day);
        editor.remove("pref_content_mode_auto");
        editor.apply();
    }

    public boolean isContentDayMode() {
        // pref_content_mode_auto, when present, wins over the manual setting. setContentModeAuto
        // stores 1 for day and 2 for night, and any stored value of 0 or more other than 1 reads
        // as night. When the key is absent (-1), the manual prefs_content_day_mode applies,
        // default day.
        int _auto = getDefaultPrefs().getInt("pref_content_mode_auto", -1);
        if (_auto < 0) {
            return getDefaultPrefs().getBoolean("prefs_content_day_mode", true);
        }

        return _auto == 1;
    }

    public void setFullscreen(boolean yes) {
        getDefaultPrefs().edit().putBoolean("prefs_readings_fullscreen", yes).apply();
    }

    public boolean isFullscreen() {
        return getDefaultPrefs().getBoolean("prefs_readings_fullscreen", false);
    }

    public void setShowDownloadedOnly(boolean yes) {
        getDefaultPrefs().edit().putBoolean("prefs_show_downloaded_only", yes).apply();
    }

    public boolean isShowDownloadedOnly() {
        return getDefaultPrefs().getBoolean("prefs_show_downloaded_only", false);
    }

    public void setShowEmptyFolders(boolean yes) {
        getDefaultPrefs().edit().putBoolean("pref_show_empty_folders", yes).apply();
    }

    public boolean isShowEmptyFolders() {
        return getDefaultPrefs().getBoolean("pref_show_empty_folders", true);
    }

    public void setBookmarkSortOrder(int order) {
        getDefaultPrefs().edit().putInt("pref_bookmark_sort_order", order).apply();
    }

    public int getBookmarkSortOrder() {
        return getDefaultPrefs().getInt("pref_bookmark_sort_order", 0);
    }

    public void setNotesSort(int sort, int order) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putInt("pref_notes_sort", sort);
        editor.putInt("pref_notes_sort_order", order);
        editor.apply();
    }

    public int getNotesSort() {
        return getDefaultPrefs().getInt("pref_notes_sort", 0);
    }

    public int getNotesSortOrder() {
        return getDefaultPrefs().getInt("pref_notes_sort_order", 0);
    }

    public String getContentTextColor() {
        // Day and night colors have separate keys. Which one is read depends on isContentDayMode
        // at call time, so an auto override switches it too.
        if (isContentDayMode()) {
            return getDefaultPrefs().getString("prefs_content_day_text_color", "#222222");
        }
        return getDefaultPrefs().getString("prefs_content_night_text_color", "#BBBBBB");

    }

    public void setContentTextColor(String hex) {
        // Writes only the color of the current mode; the other mode's color is kept.
        if (isContentDayMode()) {
            getDefaultPrefs().edit().putString("prefs_content_day_text_color", hex).apply();
        } else {
            getDefaultPrefs().edit().putString("prefs_content_night_text_color", hex).apply();
        }
    }

    public String getContentBgColor() {
        if (isContentDayMode()) {
            return getDefaultPrefs().getString("prefs_content_day_bg_color", "#DDDDDD");
        }
        return getDefaultPrefs().getString("prefs_content_night_bg_color", "#222222");

    }

    public void setContentBgColor(String hex) {
        if (isContentDayMode()) {
            getDefaultPrefs().edit().putString("prefs_content_day_bg_color", hex).apply();
        } else {
            getDefaultPrefs().edit().putString("prefs_content_night_bg_color", hex).apply();
        }
    }

    public String getBackgroundImage() {
        if (isContentDayMode()) {
            // Returns null when no image is stored for the current mode.
            return getDefaultPrefs().getString("pref_readings_bg_img_day", null);
        }
        return getDefaultPrefs().getString("pref_readings_bg_img_night", null);
    }

    public void setBackgroundImage(String path) {
        if (isContentDayMode()) {
            getDefaultPrefs().edit().putString("pref_readings_bg_img_day", path).apply();
        } else {
            getDefaultPrefs().edit().putString("pref_readings_bg_img_night", path).apply();
        }
    }

    public boolean isSmoothScroll() {
        return getDefaultPrefs().getBoolean("prefs_manipulate_smooth_scroll", false);
    }

    public void setDownloadSort(int sorting, int order) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        // Values above 1 are saved as 0, while negatives pass through unchanged. The two getters
        // below apply the same cap on read.
        editor.putInt("pref_dl_sorting", sorting > 1 ? 0 : sorting);
        editor.putInt("pref_dl_order", order > 1 ? 0 : order);
        editor.apply();
    }

    public int getDownloadSorting() {
        int v = getDefaultPrefs().getInt("pref_dl_sorting", 0);
        // Caps a stored value above 1 to 0, so data written past the setter still reads in range.
        return v > 1 ? 0 : v;
    }

    public int getDownloadOrder() {
        int v = getDefaultPrefs().getInt("pref_dl_order", 0);
        return v > 1 ? 0 : v;
    }

    public void setBookshelfSort(int sortable, int order) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putInt("prefs_bookshelf_sort", sortable);
        editor.putInt("prefs_bookshelf_sort_order", order);
        editor.apply();
    }

    public int getBookshelfSort() {
        int v = getDefaultPrefs().getInt("prefs_bookshelf_sort", 0);
        // Sort values above 2 read as 0; the order is returned without a check.
        return v > 2 ? 0 : v;
    }

    public int getBookshelfSortOrder() {
        return getDefaultPrefs().getInt("prefs_bookshelf_sort_order", 0);
    }

    public int getAdMaxBooks() {
        // 5 when unset; setAdMaxBooks writes only 5 or 7.
        return getAdsPrefs().getInt("pref_iad_max_books", 5);
    }

    public void setAdMaxBooks(boolean show) {
        int max = getAdMaxBooks();
        int value;

        // true selects 7 and false selects 5. The write is skipped when the stored value already
        // matches.
        if (show) {
            if (max == 7) {
                return;
            }
            value = 7;
        } else {
            if (max == 5) {
                return;
            }
            value = 5;
        }

        getAdsPrefs().edit().putInt("pref_iad_max_books", value).apply();
    }

    public void resetAdMaxBooks() {
        // Returns the limit to 5, writing only if it was 7 or unset with another value.
        setAdMaxBooks(false);
    }

    public void setAppAdsPersonalReset(boolean yes) {
        getDefaultPrefs().edit().putBoolean("pref_app_ads_personal_reset", yes).apply();
    }

    public boolean isAppAdsPersonalReset() {
        return getDefaultPrefs().getBoolean("pref_app_ads_personal_reset", false);
    }

    public boolean isAutoScrollPage() {
        return getDefaultPrefs().getBoolean("pref_manipulate_auto_scroll_page", false);
    }

    /**
     * Gives direct access to the default file; writes made through it skip the checks and clamps
     * in this class.
     */
    public SharedPreferences getDefaultPrefs() {
        return defaultPrefs;
    }

    public SharedPreferences getSitesPrefs() {
        return sitesPrefs;
    }

    public SharedPreferences getAdsPrefs() {
        return adsPrefs;
    }

    private SharedPreferences getSyncPrefs() {
        return syncPrefs;
    }

    public boolean isTtsDebug() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_debug", false);
    }

    public boolean isTtsLock() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_lock", true);
    }

    public boolean isTtsReadChapterName() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_read_chapter_name", true);
    }

    public boolean isTtsBackKeyToStop() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_back_key_to_stop", false);
    }

    public boolean isDetectHeadset() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_detect_headset", true);
    }

    public void setTtsDetectIncomingCalls(boolean use) {
        getDefaultPrefs().edit().putBoolean("pref_manipulate_tts_detect_incoming_calls", use).apply();
    }

    public boolean isDetectIncomingCalls() {
        return getDefaultPrefs().getBoolean("pref_manipulate_tts_detect_incoming_calls", false);
    }

    public boolean isTtsBackgroundOff() {
        // Inverted: true when background TTS is switched off. The default is on, so this returns
        // false on a fresh install.
        return !getDefaultPrefs().getBoolean("pref_manipulate_tts_activate_tts_background", true);
    }

    public int getTtsTime() {
        return getDefaultPrefs().getInt("pref_manipulate_tts_time", 0);
    }

    public void setTtsTime(int time) {
        getDefaultPrefs().edit().putInt("pref_manipulate_tts_time", time).apply();
    }

    public int getTtsSpeed() {
        return getDefaultPrefs().getInt("pref_manipulate_tts_speed", 3);
    }

    public void setTtsSpeed(int speed) {
        getDefaultPrefs().edit().putInt("pref_manipulate_tts_speed", speed).apply();
    }

    /**
     * With the default speed 3 this returns 1.0, and index 7 returns 2.0. A stored index outside 0
     * to 15 throws ArrayIndexOutOfBoundsException.
     */
    public float getTtsSpeedRate() {
        // the stored speed is an index into speedValues
        return speedValues[getTtsSpeed()];
    }

    public boolean isPagedChapterType1() {
        return getPagedChapter() == 1;
    }

    public int getPagedChapter() {
        String r = getDefaultPrefs().getString("pref_readings_paged_chapter", "0");
        return Integer.parseInt(r);
    }

    public boolean isSearchRestrict() {
        return getDefaultPrefs().getBoolean("prefs_general_search_retrict", true);
    }

    public boolean isForceBreak() {
        return getDefaultPrefs().getBoolean("pref_readings_force_break", true);
    }

    public boolean isClickToScrollEnabled() {
        // Type 0 turns tap scrolling off; the default "1" keeps it on.
        return getClickToScrollType() != 0;
    }

    public boolean isClickToScrollType1() {
        return getClickToScrollType() == 1;
    }

    public boolean isClickToScrollType2() {
        return getClickToScrollType() == 2;
    }

    public int getClickToScrollType() {
        String ct = getDefaultPrefs().getString("prefs_manipulate_click_to_scroll_t", "1");
        return Integer.parseInt(ct);
    }

    public boolean isChapterPanel() {
        return getDefaultPrefs().getBoolean("pref_readings_chapter_panel", true);
    }

    public boolean isBackgroundRepeat() {
        return getDefaultPrefs().getBoolean("pref_readings_background_repeat", false);
    }

    public boolean isBackgroundScroll() {
        return getDefaultPrefs().getBoolean("pref_readings_background_scroll", false);
    }

    public boolean isBackgroundAsImg() {
        return getDefaultPrefs().getBoolean("pref_readings_background_as_img", false);
    }

    public void setReadDirection(int d) {
        // Stored as text for the list preference; getReadDirection parses it back, default "2".
        getDefaultPrefs().edit().putString("prefs_general_read_direction",
                Integer.toString(d)).apply();
    }

    public int getReadDirection() {
        String m = getDefaultPrefs().getString("prefs_general_read_direction", "2");
        return Integer.parseInt(m);
    }

    public int getAdPos() {
        String m = getDefaultPrefs().getString("prefs_readings_ad_pos", "1");
        return Integer.parseInt(m);
    }

    public boolean isAdPosType1() {
        return getAdPos() == 1;
    }

    public boolean isContentBookmark() {
        return getDefaultPrefs().getBoolean("pref_reading_content_bookmark", true);
    }

    public int getShowReadLog() {
        String m = getDefaultPrefs().getString("pref_readings_show_readlog_2", "2");
        return Integer.parseInt(m);
    }

    public boolean isShowReadLogTwoOrThree() {
        // The read-log value combines two flags: 1 and 3 enable one, 2 and 3 the other. So 3 turns
        // on both, 0 turns on neither, and the default 2 only the second.
        int v = getShowReadLog();
        return v == 2 || v == 3;
    }

    public boolean isShowReadLogOneOrThree() {
        int v = getShowReadLog();
        return v == 1 || v == 3;
    }

    public int getChapterPos() {
        // 0 is the start and 1 the end; the default "2" matches neither check.
        String m = getDefaultPrefs().getString("prefs_readings_chapter_pos", "2");
        return Integer.parseInt(m);
    }

    public boolean isChapterPosStart() {
        return getChapterPos() == 0;
    }

    public boolean isChapterPosEnd() {
        return getChapterPos() == 1;
    }

    public void setChaptersSortOldToNew(boolean oldToNew) {
        getDefaultPrefs().edit().putBoolean("pref_readings_chapters_sort_old_to_new", oldToNew).apply();
    }

    public boolean isChaptersSortOldToNew() {
        return getDefaultPrefs().getBoolean("pref_readings_chapters_sort_old_to_new", true);
    }

    public boolean isGoToLastChapter() {
        return getDefaultPrefs().getBoolean("prefs_fav_go_to_lastchapter", false);
    }

    public boolean isCheckForum() {
        return getDefaultPrefs().getBoolean("pref_fav_check_forum", true);
    }

    public boolean isForumUpdateDl() {
        return getDefaultPrefs().getBoolean("pref_fav_forum_update_dl", true);
    }

    public boolean isFavBeTop() {
        return getDefaultPrefs().getBoolean("pref_fav_be_top", true);
    }

    public boolean isFavCatOpenMethodZero() {
        // Parses the stored list value, and only "0" counts. Text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(getDefaultPrefs().getString("pref_fav_cat_open_method", "0")) == 0;
    }

    public boolean isDoubleTapToTts() {
        return getDefaultPrefs().getBoolean("pref_manipulate_double_tap_to_tts", false);
    }

    public boolean isReadingsAutoSwitchMode() {
        return getDefaultPrefs().getBoolean("pref_readings_auto_switch_mode", false);
    }

    public boolean isAutoSwitchMode() {
        return getDefaultPrefs().getBoolean("pref_general_auto_switch_mode", false);
    }

    public void clearContentModeAuto() {
        // Removing the key makes isContentDayMode fall back to the manual day-mode setting.
        getDefaultPrefs().edit().remove("pref_content_mode_auto").apply();
    }

    public void setContentModeAuto(boolean on) {
        // Stores 1 or 2 rather than a boolean, so isContentDayMode can tell a set override from
        // its -1 fallback.
        getDefaultPrefs().edit().putInt("pref_content_mode_auto", on ? 1 : 2).apply();
    }

    public boolean isImmersiveMode() {
        return getDefaultPrefs().getBoolean("prefs_readings_immersive_mode", true);
    }

    public boolean isReminderInternalStorage() {
        return getDefaultPrefs().getBoolean("pref_reminder_internal_storage", true);
    }

    public void disableInternalStorageReminder() {
        getDefaultPrefs().edit().putBoolean("pref_reminder_internal_storage", false).apply();
    }

    public boolean isPluginsTest() {
        return getDefaultPrefs().getBoolean("prefs_plugins_test", false);
    }

    public void setPluginsTest(boolean onOff) {
        getDefaultPrefs().edit().putBoolean("prefs_plugins_test", onOff).apply();
    }

    public boolean isPluginsAutoCheck() {
        return getDefaultPrefs().getBoolean("prefs_plugins_auto_check", true);
    }

    public boolean isMiscBookmarkExpandAll() {
        return getDefaultPrefs().getBoolean("pref_misc_bookmark_default_expand_all", false);
    }

    public void setMiscBookmarkExpandAll(boolean all) {
        getDefaultPrefs().edit().putBoolean("pref_misc_bookmark_default_expand_all", all).apply();
    }

    public boolean isReturnKeyType1() {
        return getReturnKeyAction() == 1;
    }

    public String getReadingsFont() {
        return getDefaultPrefs().getString("prefs_readings_font", null);
    }

    public void setReadingsFont(String font) {
        // A null, empty or whitespace-only name removes the key, so getReadingsFont returns null
        // and not a blank string.
        if (font == null || font.trim().length() == 0) {
            getDefaultPrefs().edit().remove("prefs_readings_font").apply();
        } else {
            getDefaultPrefs().edit().putString("prefs_readings_font", font).apply();
        }
    }

    public boolean isFirstReadNovelsHelp() {
        // True only the first time. The help is marked as learned in the same call, so
        // isShowNavHelp turns false after it.
        boolean first = !getDefaultPrefs().getBoolean("pref_other_read_novels_help_learned", false);
        if (first) {
            getDefaultPrefs().edit().putBoolean("pref_other_read_novels_help_learned", true).apply();
        }
        return first;
    }

    public void setSdkScopedBoolean(String name, boolean v) {
        if (name == null) {
            return;
        }

        // The key is the running SDK level, an underscore and the name; for example, name "x" on
        // SDK 30 gives "30_x". After an OS update the level changes, and flags stored under the
        // old level are no longer found. A null name stores nothing.
        int rel = Build.VERSION.SDK_INT;
        getTranslucentPrefs().edit().putBoolean(rel + "_" + name, v).apply();
    }

    private SharedPreferences getTranslucentPrefs() {
        return translucentPrefs;
    }

    public boolean hasSdkScopedFlag(String name) {
        if (name == null) {
            return false;
        }

        int rel = Build.VERSION.SDK_INT;
        // Tells whether a flag was stored for the current SDK level at all. getSdkScopedFlag
        // cannot tell this, because it returns false both for an unset flag and for a stored
        // false.
        return getTranslucentPrefs().contains(rel + "_" + name);
    }

    public boolean getSdkScopedFlag(String name) {
        if (name == null) {
            return false;
        }

        int rel = Build.VERSION.SDK_INT;
        // False for a null name, for a flag never set at this SDK level, and for a stored false.
        return getTranslucentPrefs().getBoolean(rel + "_" + name, false);
    }

    public boolean isFilterAds() {
        return getDefaultPrefs().getBoolean("pref_ads_filter_ads", false);
    }

    public boolean isNotShowAdsAnyway() {
        // Inverted: true unless pref_ads_show_ads_anyway is set.
        return !getDefaultPrefs().getBoolean("pref_ads_show_ads_anyway", false);
    }

    public boolean isFavClearCache() {
        return getDefaultPrefs().getBoolean("pref_fav_clear_cache", false);
    }

    public boolean isAutoDownloadNewChapters() {
        return getDefaultPrefs().getBoolean("pref_fav_auto_download_new_chapters", false);
    }

    public int getBlankLinesBeforeFirstParagraph() {
        String m = getDefaultPrefs().getString("pref_readings_blank_lines_before_first_paragraph", "1");
        // The null check covers a stored null; with the fallback "1" a number is still parsed.
        return Integer.parseInt(m != null ? m : "1");
    }

    public int getHotKey() {
        // The default "2" matches neither isHotKeyOn (1) nor isHotKeyOff (0).
        String k = getDefaultPrefs().getString("pref_manipulate_hot_key", "2");
        return Integer.parseInt(k);
    }

    public boolean isHotKeyOn() {
        return getHotKey() == 1;
    }

    public boolean isHotKeyOff() {
        return getHotKey() == 0;
    }

    public int getClickToEnlargePics() {
        // Default "2", so isClickToEnlargeType2 is true on a fresh install.
        String m = getDefaultPrefs().getString("pref_manipulate_click_to_enlarge_pics", "2");
        return Integer.parseInt(m);
    }

    public boolean isClickToEnlargeType1() {
        return getClickToEnlargePics() == 1;
    }

    public boolean isClickToEnlargeType2() {
        return getClickToEnlargePics() == 2;

    }

    public int getFavSort() {
        return getDefaultPrefs().getInt("prefs_fav_sort", 0);
    }

    public int getFavSortOrder() {
        return getDefaultPrefs().getInt("prefs_fav_sort_order", 0);
    }

    public void setFavSort(int sort, int order) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putInt("prefs_fav_sort", sort);
        editor.putInt("prefs_fav_sort_order", order);
        editor.apply();
    }

    public boolean isMyDownloadUpgraded() {
        return getDefaultPrefs().getBoolean("pref_others_my_download_upgraded", false);
    }

    public void resetMyDownloadUpgraded() {
        // Clears the flag that updateVersionCode sets for installs older than code 152.
        getDefaultPrefs().edit().putBoolean("pref_others_my_download_upgraded", false).apply();
    }

    public boolean isAppDebug() {
        return getDefaultPrefs().getBoolean("pref_app_debug", false);
    }

    public void setFullscreenReminder(boolean show) {
        getDefaultPrefs().edit().putBoolean("prefs_show_fullscreen_reminder", show).apply();
    }

    public boolean isShowFullscreenReminder() {
        return getDefaultPrefs().getBoolean("prefs_show_fullscreen_reminder", true);
    }

    public boolean isBackupRestoreAutoBackup() {
        return getDefaultPrefs().getBoolean("pref_backup_restore_auto_backup", true);
    }

    public boolean isBackupRestoreFilter() {
        return getDefaultPrefs().getBoolean("pref_backup_restore_filter", true);
    }

    public boolean isPullToRefresh() {
        return getDefaultPrefs().getBoolean("pref_manipulate_pull_to_refresh", true);
    }

    public boolean isLongPress() {
        return getDefaultPrefs().getBoolean("prefs_manipulate_long_press", false);
    }

    public void setDownloadFolder(String path) {
        // null removes the key, so getDownloadFolder returns null; any other string, even an empty
        // one, is stored as it is.
        if (path == null) {
            getDefaultPrefs().edit().remove("prefs_folders_download").apply();
        } else {
            getDefaultPrefs().edit().putString("prefs_folders_download", path).apply();
        }
    }

    public String getDownloadFolder() {
        return getDefaultPrefs().getString("prefs_folders_download", null);
    }

    public int getAutoCheckUpdateInterval() {
        String i = getDefaultPrefs().getString("prefs_fav_auto_check_update_interval", "5");
        return Integer.parseInt(i);
    }

    public void setAutoCheckUpdateInterval(int day) {
        // Writes the number as text. check_novel_update_interval(String) writes raw text to the
        // same key, and getAutoCheckUpdateInterval parses either form.
        getDefaultPrefs().edit().putString("prefs_fav_auto_check_update_interval", Integer.toString(day)).apply();
    }

    public int getCheckUpdateOnNetwork() {
        String n = getDefaultPrefs().getString("prefs_fav_check_update_on_network", "0");
        return Integer.parseInt(n);
    }

    public void setCheckUpdateOnNetwork(boolean on) {
        // true stores "1" and false stores "0"; isCheckUpdateOnNetworkOn compares the parsed value
        // with 1.
        getDefaultPrefs().edit().putString("prefs_fav_check_update_on_network", on ? "1" : "0").apply();
    }

    public boolean isCheckUpdateOnNetworkOn() {
        return getCheckUpdateOnNetwork() == 1;
    }

    public boolean hasNoDefaultFavCat() {
        // True while no default category is stored, including after setDefaultFavCat(null).
        return getDefaultFavCat() == null;
    }

    public int getVersionCode() {
        // Returns 0 before updateVersionCode has run, which that method reads as no migration
        // needed.
        return getDefaultPrefs().getInt("version_code", 0);
    }

    public boolean isShowCover() {
        return getDefaultPrefs().getBoolean("prefs_general_show_cover", true);
    }

    public boolean isGetCover() {
        return getDefaultPrefs().getBoolean("prefs_general_get_cover", true);
    }

    public int getSyncOption() {
        final String opt = getDefaultPrefs().getString("pref_sync_option", "1");
        // Default "1"; the null check covers a stored null.
        return Integer.parseInt(opt != null ? opt : "1");
    }

    public Set getSyncItems() {
        // The raw set from the default file, or null when unset.
        return getDefaultPrefs().getStringSet("pref_sync_items_v2", null);
    }

    public boolean hasSyncItems() {
        Set items = getDefaultPrefs().getStringSet("pref_sync_items_v2", null);
        // True for any non-empty set; null and an empty set both give false.
        return items != null && items.size() > 0;
    }

    public boolean hasAllSyncItems() {
        Set items = getDefaultPrefs().getStringSet("pref_sync_items_v2", null);
        // True only when exactly 5 items are selected; a set with more or fewer gives false.
        return items != null && items.size() == 5;
    }

    public boolean isSyncDebug() {
        return getDefaultPrefs().getBoolean("pref_sync_debug_v2", false);
    }

    public int getCurMenuTextSize() {
        // A snapshot of the menu text size. saveCurMenuTextSize copies getMenuTextSize here, so
        // this value trails the chosen one until that runs.
        final String s = getDefaultPrefs().getString("pref_general_cur_menu_text_size", "0");
        return Integer.parseInt(s);
    }

    public void saveCurMenuTextSize() {
        final int size = getMenuTextSize();
        getDefaultPrefs().edit().putString("pref_general_cur_menu_text_size", Integer.toString(size)).apply();
    }

    public int getListMenuTextSize() {
        final String s = getDefaultPrefs().getString("pref_general_list_menu_text_size", "0");
        return Integer.parseInt(s);
    }

    public void saveListMenuTextSize() {
        // Copies the list text size into its own key, the same way saveCurMenuTextSize does for
        // the menu size.
        final int size = getListTextSize();
        getDefaultPrefs().edit().putString("pref_general_list_menu_text_size", Integer.toString(size)).apply();
    }

    public boolean isCacheNovels() {
        return getDefaultPrefs().getBoolean("prefs_general_cache_novels", true);
    }

    public boolean isCacheImgs() {
        return getDefaultPrefs().getBoolean("prefs_general_cache_imgs", false);
    }

    public boolean isUnselectedAfterOp() {
        return getDefaultPrefs().getBoolean("pref_general_unselected_after_op", true);
    }

    public boolean isDrawerPositionLeft() {
        // Only "0" means left; any other stored value counts as not left.
        final String position = getDefaultPrefs().getString("pref_manipulate_drawer_position", "0");
        return "0".equalsIgnoreCase(position);
    }

    // The names the callers use. Where a setting above serves the same purpose, they read and
    // write it; the rest have keys of their own, with the fallback in the getter.

    public boolean app_cur_dark_theme() { return isCurAppThemeDark(); }
    public int app_theme() { return getAppTheme(); }
    /**
     * Any chosen theme other than "0" counts as dark.
     */
    public boolean isDarkTheme() { return !isLightTheme(); }
    public int default_page() { return getDefaultPage(); }
    public int version_code() { return getVersionCode(); }

    /** Records the running version (name and code); the version code read before this call tells a new version. */
    public void showlog(String versionName, int versionCode) {
        // The version name is written in its own apply, before the migrations run.
        getDefaultPrefs().edit().putString("version_name", versionName).apply();
        // getVersionCode is evaluated before updateVersionCode writes the new code, so the
        // migrations see the code stored by the previous run.
        updateVersionCode(versionCode, getVersionCode());
    }

    public SharedPreferences getPrefs() { return getDefaultPrefs(); }

    public String bookShelfFolder() { return getDefaultPrefs().getString("prefs_folders_bookshelf", null); }
    public int bookshelf_sort() { return getBookshelfSort(); }
    /**
     * Keeps the current order and changes only the sort.
     */
    public void bookshelf_sort(int sort) { setBookshelfSort(sort, getBookshelfSortOrder()); }
    public int bookshelf_sort_order() { return getBookshelfSortOrder(); }

    public int brightness() { return getBrightness(); }
    public void brightness(int br) { setBrightness(br); }
    public boolean brightness_system() { return isBrightnessAuto(); }
    public void brightness_system(boolean yes) { setBrightnessAuto(yes); }

    public boolean cache_imgs() { return isCacheImgs(); }
    public boolean get_cover() { return isGetCover(); }

    public int check_novel_update_interval() { return getAutoCheckUpdateInterval(); }
    /**
     * Stores the text as given, without parsing. The text must be a number for
     * check_novel_update_interval() to parse it.
     */
    public void check_novel_update_interval(String day) {
        getDefaultPrefs().edit().putString("prefs_fav_auto_check_update_interval", day).apply();
    }
    public int check_novel_update_on_network() { return getCheckUpdateOnNetwork(); }
    /**
     * Only 1 turns the check on; every other value stores "0".
     */
    public void check_novel_update_on_network(int n) { setCheckUpdateOnNetwork(n == 1); }
    public boolean is_check_novel_update_on_wifi() { return isCheckUpdateOnNetworkOn(); }
    public boolean check_novel_update_when_start_up() {
        // Defaults to false, so start-up checks are off until the key is set.
        return getDefaultPrefs().getBoolean("prefs_fav_check_update_when_start_up", false);
    }

    public int click_to_scroll_type() { return getClickToScrollType(); }
    public boolean isTapScrollVertical() { return isClickToScrollType1(); }
    public boolean isTapScrollHorizontal() { return isClickToScrollType2(); }
    /**
     * Both tap settings default to true when unset.
     */
    public boolean isTapScrollUp() { return getDefaultPrefs().getBoolean("prefs_manipulate_click_to_scroll_up", true); }
    public boolean isTapToggleMenu() { return getDefaultPrefs().getBoolean("prefs_manipulate_tap_toggle_menu", true); }

    /** "0" the navigation area at the bottom, "1" at the top, "2" none. */
    private int getNavArea() { return Integer.parseInt(getDefaultPrefs().getString("pref_manipulate_nav_area", "0")); }
    public boolean isNavAreaOnTop() { return getNavArea() == 1; }
    public boolean isNavAreaDisabled() { return getNavArea() == 2; }

    /** "0" a tap opens a link, "1" a long press does. */
    public int getLinkClickMode() { return Integer.parseInt(getDefaultPrefs().getString("pref_manipulate_link_click_mode", "0")); }
    /**
     * Default "0", so a tap opens links on a fresh install.
     */
    public boolean isTapOpenLink() { return getLinkClickMode() == 0; }
    public boolean isLongPressOpenLink() { return getLinkClickMode() == 1; }
    /**
     * The inverse of isLongPress; true on a fresh install, since long press defaults to off.
     */
    public boolean isLongClickDisabled() { return !isLongPress(); }

    // Chinese conversion: on when the bookshelf display option is set, towards Traditional when
    // the reading display is 0 or 2 (see LangUtils.convert).
    public boolean isChineseConversionEnabled() { return isBookshelfDisplay(); }
    public boolean isChineseConvertEnabled() { return isBookshelfDisplay(); }
    public boolean isConvertEnabled() { return isBookshelfDisplay(); }
    /**
     * True only for display 0, while useTraditionalChinese also counts 2.
     */
    public boolean content_big5() { return getReadingsDisplay() == 0; }
    public boolean useTraditionalChinese() { return isDisplayZeroOrTwo(); }
    public boolean getConvertVariant() { return isDisplayZeroOrTwo(); }
    public boolean getLangConvertOption() { return isDisplayZeroOrTwo(); }
    /**
     * The exact inverse of isDisplayZeroOrTwo: true for 1 and for any other value.
     */
    public boolean isToSimplified() { return !isDisplayZeroOrTwo(); }
    public boolean web_default_display() { return isDefaultDisplay(); }

    // Text encoding of local files: 0 detects it, otherwise the index of a charset.
    public int getTextEncoding() { return getDefaultPrefs().getInt("prefs_text_encoding", 0); }
    public void setTextEncoding(int enc) { getDefaultPrefs().edit().putInt("prefs_text_encoding", enc).apply(); }
    public int getTxtEncoding() { return getTextEncoding(); }
    public int getEncodingType() { return getTextEncoding(); }
    public int getEPubEncoding() { return getTextEncoding(); }
    /**
     * Returns the per-name charset from the sites file, unlike the three getters above, which
     * return one shared index from the default file.
     */
    public String getEncoding(String name) { return getCharsetName(name); }

    // The download folder is the root of the app's own files (txt/, novels, caches).
    public String dLFolder() { return getDownloadFolder(); }
    /**
     * Same null rule as setDownloadFolder: null clears the folder.
     */
    public void dLFolder(String path) { setDownloadFolder(path); }
    public String getDownloadDir() { return getDownloadFolder(); }
    public String getStorageDir() { return getDownloadFolder(); }
    public String getStoragePath() { return getDownloadFolder(); }
    public String getStorageRoot() { return getDownloadFolder(); }
    public String getRootDir() { return getDownloadFolder(); }
    public String getDataDir() { return getDownloadFolder(); }
    public String getCacheDir() { return getDownloadFolder(); }

    public boolean day_mode() { return isContentDayMode(); }
    public boolean isDayMode() { return isContentDayMode(); }
    public String getTextColor() { return getContentTextColor(); }
    public void setTextColor(String hex) { setContentTextColor(hex); }
    public String getBgColor() { return getContentBgColor(); }
    public void setBgColor(String hex) { setContentBgColor(hex); }
    public String getBgImage() { return getBackgroundImage(); }
    public String getBgImagePath() { return getBackgroundImage(); }
    public void setBgImage(String path) { setBackgroundImage(path); }
    public boolean isBgImageRepeat() { return isBackgroundRepeat(); }
    public boolean isBgImageScroll() { return isBackgroundScroll(); }
    public boolean isBgColorFromImage() { return isBackgroundAsImg(); }
    /**
     * Defaults to true when unset.
     */
    public boolean isWebContentBgColor() { return getDefaultPrefs().getBoolean("pref_readings_web_content_bg_color", true); }

    public String display_font() { return getReadingsFont(); }
    public void display_font(String font) { setReadingsFont(font); }
    public String getFontPath() { return getReadingsFont(); }
    public int getLineHeight() { return getTextLineHeight(); }
    public int getLetterSpacing() { return getTextWordPadding(); }
    public boolean isWordBreak() { return isForceBreak(); }
    public int read_dir() { return getReadDirection(); }
    public int reading_notification() { return getNotification(); }

    /** "0" the floors on the right, "1" on the left, "2" hidden. */
    public int getFloorsMode() { return Integer.parseInt(getDefaultPrefs().getString("pref_readings_floors_mode", "0")); }
    public boolean isFloorsOnLeft() { return getFloorsMode() == 1; }
    public boolean isHideFloors() { return getFloorsMode() == 2; }

    public boolean isShowStatusBar() { return isStatusBar(); }
    /**
     * These two status-bar options have keys of their own and default to false.
     */
    public boolean isStatusBarPadding() { return getDefaultPrefs().getBoolean("pref_readings_status_bar_padding", false); }
    public boolean isBannerStatusBar() { return getDefaultPrefs().getBoolean("pref_readings_banner_status_bar", false); }
    public boolean isFitDisplayCutout() { return isDisplayCutOff(); }
    public boolean isShowChapterHeader() { return getDefaultPrefs().getBoolean("pref_readings_show_chapter_header", true); }
    public boolean isShowPageSeparator() { return getDefaultPrefs().getBoolean("pref_readings_show_page_separator", false); }
    public boolean isShowBookmarkIcon() { return isContentBookmark(); }
    public boolean isShowReadlogOneOrThree() { return isShowReadLogOneOrThree(); }
    public boolean isShowReadlogSecondOrThird() { return isShowReadLogTwoOrThree(); }
    /**
     * Reads the flag that isFirstReadNovelsHelp sets, without changing it, so it can be checked
     * any number of times.
     */
    public boolean isShowNavHelp() { return !getDefaultPrefs().getBoolean("pref_other_read_novels_help_learned", false); }
    public boolean isRemoteEnabled() { return getDefaultPrefs().getBoolean("pref_readings_remote_chapters", true); }
    public boolean isAutoOpenLastChapter() { return isGoToLastChapter(); }

    /**
     * This name and the next three all read the one hardware-acceleration setting, whose fallback
     * is the resource value.
     */
    public boolean isHardwareLayer() { return isHwAcceleration(); }
    public boolean hwAcceleration() { return isHwAcceleration(); }
    public boolean getHardwareAccel() { return isHwAcceleration(); }
    public boolean getFeedbackInfoH() { return isHwAcceleration(); }

    /**
     * Returns the interval in milliseconds from getAutoScrollInterval, for example 1000 for the
     * default.
     */
    public int getAutoScrollStep() { return getAutoScrollInterval(); }
    public boolean isAutoScrollByPage() { return isAutoScrollPage(); }
    public boolean isLockTouchOnAutoScroll() { return isAutoScrollLock(); }
    public int getDelayActionSeconds() { return getAutoScrollWait(); }
    public int scroll_percentage() { return getScrollPercentage(); }
    /**
     * Writes the same key getScrollPercentage reads, without a range check.
     */
    public void scroll_percentage(int percent) { getDefaultPrefs().edit().putInt("prefs_manipulate_scroll_percentage", percent).apply(); }
    public int getPageScrollPercent() { return getScrollPercentage(); }
    public boolean usePageUpDown() { return getDefaultPrefs().getBoolean("prefs_manipulate_page_up_down", false); }
    public boolean use_vol_key() { return isUseVolKey(); }
    public boolean isSwipeNavEnabled() { return isSwipeChapters(); }
    /**
     * The inverse of isSwipeChapters; false on a fresh install, since swiping defaults to on.
     */
    public boolean isSwipeLocked() { return !isSwipeChapters(); }
    public boolean isLockPagerOnLoad() { return getDefaultPrefs().getBoolean("pref_manipulate_lock_pager_on_load", false); }

    public boolean isTtsLogEnabled() { return isTtsDebug(); }
    public boolean isTtsLockPage() { return isTtsLock(); }
    public boolean isBackgroundOff() { return isTtsBackgroundOff(); }

    public int fav_sort() { return getFavSort(); }
    /**
     * Each single-value setter reads the other half of the pair first, then writes both in one
     * apply.
     */
    public void fav_sort(int sort) { setFavSort(sort, getFavSortOrder()); }
    public void fav_sort(int sort, int order) { setFavSort(sort, order); }
    public int fav_sort_order() { return getFavSortOrder(); }
    public void fav_sort_order(int order) { setFavSort(getFavSort(), order); }
    public int getFavSortOption() { return getFavSort(); }
    public boolean isFavCatOpenDefault() { return isFavCatOpenMethodZero(); }
    public String getDefaultFavCatId() { return getDefaultFavCat(); }
    /**
     * True while no default category is stored.
     */
    public boolean isChooseFavCatEnabled() { return hasNoDefaultFavCat(); }
    public boolean isConfirmRemoveFromFavEnabled() { return getDefaultPrefs().getBoolean("pref_fav_confirm_remove", true); }
    public boolean isFavReminderEnabled() { return getDefaultPrefs().getBoolean("prefs_show_fav_reminder", true); }
    public boolean isDeleteDownloadsWithFavorite() { return isFavClearCache(); }
    public boolean isAutoUpdateDownloaded() { return isAutoDownloadNewChapters(); }
    public int getBookmarksSortingOrder() { return getBookmarkSortOrder(); }

    public boolean show_downloaded_only() { return isShowDownloadedOnly(); }
    public boolean isDLFilterEnabled() { return isShowDownloadedOnly(); }
    public boolean isFinishActionModeAfterAction() { return isUnselectedAfterOp(); }
    public boolean isItemAnimationEnabled() { return getDefaultPrefs().getBoolean("pref_general_item_animation", true); }
    public boolean isListEnabled() { return getDefaultPrefs().getBoolean("pref_general_recent_readings", true); }
    public boolean isRecentReadingsEnabled() { return isListEnabled(); }
    public boolean isVerifyIntentEnabled() { return getDefaultPrefs().getBoolean("pref_app_verify_intent", false); }
    public boolean main_drawer_learned() { return getDefaultPrefs().getBoolean("pref_other_main_drawer_learned", false); }
    public void main_drawer_learned(boolean learned) { getDefaultPrefs().edit().putBoolean("pref_other_main_drawer_learned", learned).apply(); }
    public int getLauncherIconType() { return getLauncherIcon(); }
    public boolean limitAdultSearch() { return isSearchRestrict(); }
    public void setIAdPreferred(boolean preferred) { getAdsPrefs().edit().putBoolean("pref_iad_preferred", preferred).apply(); }

    public boolean offline_sites() { return isUseOfflineSites(); }
    public void offline_sites(boolean use) { setUseOfflineSites(use); }
    public boolean pluginsTest() { return isPluginsTest(); }
    public void pluginsTest(boolean onOff) { setPluginsTest(onOff); }
    public boolean isTestModeEnabled() { return isPluginsTest(); }
    public boolean pluginsAutoCheck() { return isPluginsAutoCheck(); }
    public boolean isAutoCheckEnabled() { return isPluginsAutoCheck(); }
    public boolean isAddSiteFirst() { return getDefaultPrefs().getBoolean("pref_general_add_site_first", false); }
    public boolean pluginsInternal() { return getDefaultPrefs().getBoolean("prefs_plugins_internal", true); }
    public boolean isUpdateForced() { return getDefaultPrefs().getBoolean("prefs_plugins_force_update", false); }
    public boolean categoriesLimit() { return getDefaultPrefs().getBoolean("prefs_plugins_categories_limit", true); }

    // Sync: the account and the cloud provider are kept in the sync file (see updateVersionCode).
    public String getSyncAccount() { return getSyncPrefs().getString("pref_sync_account", null); }
    public boolean isSyncAccountSet() { return getSyncAccount() != null; }
    /**
     * A provider of -1, as written by updateVersionCode when no old provider existed, or an absent
     * key reads as off; 0 and above read as on.
     */
    public boolean isSyncOn() { return getSyncPrefs().getInt("pref_sync_cloud_provider", -1) >= 0; }
    public boolean isSyncAuthorized() { return getSyncPrefs().getBoolean("pref_sync_authorized", false); }

}
