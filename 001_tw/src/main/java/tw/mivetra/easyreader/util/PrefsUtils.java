/*
 * Static helpers that read and write the app's settings through Android SharedPreferences. Most
 * settings live in the default preference file; three named files hold per-OS-version translucency
 * flags, per-site and per-book settings, and cookies restored by an import. Each getter opens the
 * file on every call and supplies its own default, and several clamp out-of-range stored numbers
 * before returning them. Many choice settings are stored as strings and parsed with
 * Integer.parseInt, so a non-numeric stored string makes those getters throw
 * NumberFormatException. Setters group their writes in one Editor and finish with apply(), which
 * updates the in-memory copy at once and writes the disk copy in the background, so a getter
 * called right after a setter already sees the new value.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.SettingKeyValue;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Every member is static and the class keeps no fields, so all state is in the preference files
 * and any two calls share only what those files hold.
 */
public class PrefsUtils {

	/**
	 * The value is kept as a string with default "0" and converted with Integer.parseInt, so an
	 * absent key gives 0 and stored text such as "abc" throws NumberFormatException instead of
	 * falling back.
	 */
	public static int getSearchResultByDate(Context context) {
		int val;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("pref_general_search_result_by_date", "0");
        val = Integer.parseInt(value);
        
		return val;
	}

	/**
	 * Reads an int with default 6; setDaySwitchAndNight writes it and importSettings restores it
	 * by truncating a float string, so an imported "6.0" arrives here as 6.
	 */
	public static int getDaySwitch(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("pref_day_switch", 6);
	}
	
	/**
	 * Companion of getDaySwitch, read from its own int key with default 18 when nothing has been
	 * stored yet.
	 */
	public static int getNightSwitch(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("pref_night_switch", 18);
	}
	
	/**
	 * Both ints go into one Editor and one apply(), so the in-memory preferences change for the
	 * pair together and a reader never sees just one of the two updated.
	 */
	public static void setDaySwitchAndNight(Context context,int ds,int ns) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("pref_day_switch", ds);
		editor.putInt("pref_night_switch", ns);
		editor.apply();
	}
	
	/**
	 * The key joins the running SDK level and the source, so on SDK 34 with source "main" it is
	 * "34_main"; after an OS upgrade the key changes and this returns false until the flag is set
	 * again. Unlike getTranslucentFlag, this tells a flag stored as false apart from no flag at
	 * all. A null source returns false without opening the file.
	 */
	public static boolean hasTranslucentFlag(Context context, String source) {
		if ( source == null )
			return false;
		
		SharedPreferences prefs = getTranslucentPrefs(context);
		return prefs.contains(Build.VERSION.SDK_INT+"_"+source);
	}
	
	/**
	 * Uses the same SDK-prefixed key as hasTranslucentFlag in the separate translucency file,
	 * returning false both when the key is absent and when a null source is passed.
	 */
	public static boolean getTranslucentFlag(Context context, String source) {
		if ( source == null )
			return false;
		
		SharedPreferences prefs = getTranslucentPrefs(context);
		return prefs.getBoolean(Build.VERSION.SDK_INT+"_"+source, false);
	}
	
	/**
	 * A null source is ignored and nothing is written; otherwise the boolean lands under the
	 * SDK-prefixed key read by the two methods above.
	 */
	public static void setTranslucentFlag(Context context, String source,boolean isTranslucent) {
		if ( source == null )
			return;
			
		SharedPreferences prefs = getTranslucentPrefs(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(Build.VERSION.SDK_INT+"_"+source, isTranslucent);
		editor.apply();
	}
	
	/**
	 * Defaults to true when the user never changed it; importSettings restores this key as a
	 * boolean parsed from text.
	 */
	public static boolean isInterstitialRotateLock(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("pref_ads_interstitial_rotate_lock", true);
	}

	public static boolean isInterstitialImmersive(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("pref_ads_interstitial_immersive", true);
	}

	/**
	 * Defaults to false; importSettings matches this key case-insensitively but stores it under
	 * the spelling found in the import.
	 */
	public static boolean isReadingsAutoSwitchMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("pref_readings_auto_switch_mode", false);
	}
	
	public static boolean isAutoSwitchModeGeneral(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("pref_general_auto_switch_mode", false);
	}
	
	/**
	 * Written as a boolean and read back by isShowEmptyFolders, which treats an absent key as
	 * true.
	 */
	public static void setShowEmptyFolders(Context context,boolean show) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_show_empty_folders", show);
		editor.apply();
	}
	
	/** Whether the home screen may still warn of a download folder inside the app's data. */
	public static boolean showDLFolderWarning(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_dl_folder_warning", true);
	}

	public static boolean isShowEmptyFolders(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("pref_show_empty_folders", true);
	}
	
	/**
	 * Stored values above 1 are replaced by 0, so a stored 2 reads as 0; a negative stored value
	 * is returned unchanged because only the upper bound is checked.
	 */
	public static int getBookmarkSort(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int ret = prefs.getInt("pref_bookmark_sort", 0);
		
		if ( ret > 1 )
			ret = 0;
		
		return ret;
	}
	
	/**
	 * A null context short-circuits to false before any preference access; otherwise the default
	 * is true.
	 */
	public static boolean isClickToBack(Context context) {
		if ( context == null )
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefs_manipulate_click_to_back", true);
	}
	
	/**
	 * Only the lower bound is checked here: a stored -3 reads as 0 while a stored 5 is returned as
	 * 5.
	 */
	public static int getBookmarkSortOrder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ret = prefs.getInt("pref_bookmark_sort_order", 0);
		
		if ( ret < 0 )
			ret = 0;
		
		return ret;
	}
	
	/**
	 * A value of -1 means leave that setting alone, so setBookmarkSort(context, -1, 1) changes
	 * only the order; apply() still runs when both are -1 and simply commits no change.
	 */
	public static void setBookmarkSort(Context context,int sort,int sortOrder) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		if ( sort != -1 ) {
			editor.putInt("pref_bookmark_sort", sort);
		}
		
		if ( sortOrder != -1 ) {
			editor.putInt("pref_bookmark_sort_order", sortOrder);
		}
		
		editor.apply();
	}

	/**
	 * Values above 2 are replaced by 0, so 0, 1 and 2 pass through and a stored 3 reads as 0;
	 * negatives are not checked.
	 */
	public static int getBookshelfSort(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int ret = prefs.getInt("prefs_bookshelf_sort", 0);
		
		if ( ret > 2 )
			ret = 0;
		
		return ret;
	}

	/**
	 * Returned as stored with no range check, unlike the sort field read by getBookshelfSort.
	 */
	public static int getBookshelfSortOrder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("prefs_bookshelf_sort_order", 0);
	}

	/**
	 * Unlike setBookmarkSort there is no -1 sentinel, so both keys are always overwritten with
	 * whatever is passed.
	 */
	public static void setBookshelfSort(Context context,int sort,int sortOrder) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("prefs_bookshelf_sort", sort);
		editor.putInt("prefs_bookshelf_sort_order", sortOrder);
		editor.apply();
	}
	
	/**
	 * Stored as a string with default "0" and parsed, so text that is not an integer throws
	 * NumberFormatException.
	 */
	public static int getImageBg(Context context) {
		int val;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("pref_readings_image_bg","0");
        val = Integer.parseInt(value);
        
		return val;
	}

	public static boolean isCacheNovels(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return  prefs.getBoolean("prefs_general_cache_novels", true);
	}
	
	/**
	 * The raw value is stored without checks; the range rule is applied on the way out by
	 * getAutoScrollTs.
	 */
	public static void setAutoScrollTs(Context context,int ts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("prefs_manipulate_auto_scroll_ts", ts);
		editor.apply();
	}
	
	/**
	 * Values of 3000 or more fall back to the default 99: max-1 is 2999, so a stored 2999 is kept
	 * and a stored 3000 returns 99; values below zero are not checked.
	 */
	public static int getAutoScrollTs(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ts = prefs.getInt("prefs_manipulate_auto_scroll_ts", 99);
		
		int max = 1000*3;
		if ( ts > max-1 )
			ts = 99;
		
		return ts;
	}
	
	public static void setAutoScrollDis(Context context,int dis) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("prefs_manipulate_auto_scroll_dis", dis);
		editor.apply();
	}
	
	public static int getAutoScrollDis(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("prefs_manipulate_auto_scroll_dis", 1);
	}

	/**
	 * Derives a step from the clamped ts as (ts + 1) * 10, so the default 99 gives 1000, the
	 * largest kept value 2999 gives 30000, and a stored -1 gives 0.
	 */
	public static int getAutoScrollStep(Context context) {
		int step = (getAutoScrollTs(context)+1) * 10;
		return step;
	}
	
	/**
	 * Returns the raw string (default "2") without parsing; getAutoScrollWaitValue is the numeric
	 * form.
	 */
	public static String getAutoScrollWait(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("pref_manipulate_auto_scroll_wait", "2");
	}
	
	/**
	 * Starts from 2 and keeps it when parsing fails, so "abc" yields 2 instead of throwing, while
	 * "5" yields 5.
	 */
	public static int getAutoScrollWaitValue(Context context) {
		String value = getAutoScrollWait(context);
		int ret = 2;
		try {
			ret = Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
		}
		
		return ret;
	}
	
	/**
	 * Parsed from a string with default "0"; saveCurMenuTextSize copies this value into the
	 * separate cur key.
	 */
	public static int getMenuTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_menu_text_size", "0");
		return Integer.parseInt(value);
	}
	
	/**
	 * Copies the current list text size (pref_general_list_text_size, via getListTextSize) into
	 * pref_general_list_menu_text_size as a string, so later reads through getListMenuTextSize
	 * return the size in effect at this call until it is called again.
	 */
	public static void saveListMenuTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		int size = PrefsUtils.getListTextSize(context);
		editor.putString("pref_general_list_menu_text_size", Integer.toString(size));
		editor.apply();
	}
	
	/**
	 * Reads the copy made by saveListMenuTextSize; before the first copy the default "0" is parsed
	 * to 0.
	 */
	public static int getListMenuTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_list_menu_text_size", "0");
		return Integer.parseInt(value);
	}
	
	/**
	 * Parsed from a string with default "1"; saveCurMainUi takes its copy from here.
	 */
	public static int getMainUi(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_main_ui", "1");
		return Integer.parseInt(value);
	}

	/**
	 * Snapshots the current main UI choice into pref_general_cur_ui as a string, replacing any
	 * earlier snapshot.
	 */
	public static void saveCurMainUi(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ui = PrefsUtils.getMainUi(context);
		prefs.edit().putString("pref_general_cur_ui", Integer.toString(ui)).apply();
	}
	
	public static int getListTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_list_text_size", "0");
		return Integer.parseInt(value);
	}
	
	/**
	 * Stores the current menu text size under pref_general_cur_menu_text_size, which
	 * getCurMenuTextSize reads back; the two keys differ after the menu size changes until this
	 * runs again.
	 */
	public static void saveCurMenuTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		int size = PrefsUtils.getMenuTextSize(context);
		editor.putString("pref_general_cur_menu_text_size", Integer.toString(size));
		editor.apply();
	}
	
	public static int getCurMenuTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_cur_menu_text_size", "0");
		return Integer.parseInt(value);
	}
	
	/**
	 * Compares the copied language string with "0" without parsing, so an unexpected value just
	 * returns false; an absent key uses "2" and so also returns false.
	 */
	public static boolean isCurrentLanguageOption0(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_cur_language", "2");
		return value.equals("0");
	}
	
	/**
	 * Returns true when the copied language is "2" or when nothing has been copied yet, since the
	 * default is "2"; any other stored value gives false.
	 */
	public static boolean isCurrentLanguageDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_cur_language", "2");
		return value.equals("2");
	}
	
	/**
	 * Copies pref_general_language into pref_general_cur_language, so the two isCurrentLanguage
	 * checks follow the live language only after this call; getGeneralLanguage reads the live
	 * value directly.
	 */
	public static void copyLanguageToCurrent(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_language", "2");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_general_cur_language", value);
		editor.apply();
	}

	/**
	 * Read from a boolean resource, not from preferences, so it follows the resource configuration
	 * the context resolves and cannot be changed by the user or by importSettings.
	 */
	public static boolean isBig5(Context context) {
		return context.getResources().getBoolean(R.bool.big5);
	}

	public static void setChaptersSortOldToNew(Context context, boolean oldToNew) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_readings_chapters_sort_old_to_new", oldToNew);
		editor.apply();
	}

	/**
	 * Defaults to true, so chapters are treated as old-to-new until setChaptersSortOldToNew stores
	 * false.
	 */
	public static boolean isChaptersSortOldToNew(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_chapters_sort_old_to_new", true);
	}

	/**
	 * Both flags must be true; the volume-key switch defaults to false, so with nothing stored
	 * this returns false even though the long-press flag defaults to true.
	 */
	public static boolean isVolKeyLongPressEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefs_manipulate_use_vol_key", false) &&
				prefs.getBoolean("pref_manipulate_long_press_vol_key",true);
	}

	public static boolean isUseOfflineSites(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_use_offline_sites",true);
	}

	public static void setUseOfflineSites(Context context, boolean offlineMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_use_offline_sites", offlineMode);
		editor.apply();
	}

	/**
	 * The counter starts at 0 when absent; importSettings skips this key, so an import never
	 * overwrites it.
	 */
	public static int getBookNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("_thisisbooknumber", 0);
	}

	public static void resetBookNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("_thisisbooknumber", 0);
		editor.apply();
	}

	/**
	 * Reads the counter and writes it back plus one, so 4 becomes 5 and an absent counter becomes
	 * 1; apply() updates memory at once, so a following getBookNumber returns the new value.
	 */
	public static void incrementBookNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int value = prefs.getInt("_thisisbooknumber", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("_thisisbooknumber", ++value);
		editor.apply();
	}

	/**
	 * Kept as a string; setLauncherIcon writes Integer.toString of its index, so 3 is stored as
	 * "3" and parsed back to 3 here.
	 */
	public static int getLauncherIcon(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_app_launcher_icon", "0");
		return Integer.parseInt(value);
	}

	public static void setLauncherIcon(Context context, int idx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_app_launcher_icon", Integer.toString(idx));
		editor.apply();
	}

	/**
	 * Reads the live language setting (default "2") rather than the copy kept by
	 * copyLanguageToCurrent.
	 */
	public static int getGeneralLanguage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_general_language", "2");
		return Integer.parseInt(value);
	}

	public static boolean isShowCover(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefs_general_show_cover", true);
	}

	public static boolean isUnselectedAfterOp(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_general_unselected_after_op", true);
	}

	public static boolean isAppCompatible(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_app_compatitable", false);
	}

	/**
	 * Stored as a float with default 1.25; importSettings restores it with Float.parseFloat, so
	 * fractional values survive import.
	 */
	public static float getTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat("prefs_text_size", 1.25f);
	}

	public static void setTextSize(Context context, float ts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("prefs_text_size", ts);
		editor.apply();
	}

	/**
	 * Stored as an int with default 10; importSettings restores it by truncating a float string,
	 * so "12.8" becomes 12.
	 */
	public static int getTextPaddingH(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("prefs_text_padding_h", 10);
	}

	public static void setTextPaddingH(Context context, int ts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("prefs_text_padding_h", ts);
		editor.apply();
	}

	/**
	 * Stored as an int with default 125; setTextLineHeight overwrites it and import truncates
	 * fractional text the same way as the padding.
	 */
	public static int getTextLineHeight(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("prefs_text_line_height", 125);
	}

	public static void setTextLineHeight(Context context, int ts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("prefs_text_line_height", ts);
		editor.apply();
	}

	/**
	 * Returns the absolute path of an "easyreader" directory, creating it if needed, or null when
	 * no usable directory exists, so every caller must handle null.
	 */
	public static String getExternalDataDir(Context context) {
		File dir = null;
		
		// From Android Q the directory is the app-specific external files directory, which
		// getExternalFilesDir returns as null when shared storage is not available.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			dir = context.getExternalFilesDir("easyreader");
		}
		else {
			// Before Q the directory sits under the external storage root and is used only when
			// the storage state is MEDIA_MOUNTED; a NullPointerException while querying storage is
			// treated as no storage.
			try {
				String ext = Environment.getExternalStorageState();
				if ( ext.equals(Environment.MEDIA_MOUNTED) ) {
					dir = new File(Environment.getExternalStorageDirectory(),"easyreader");
				}
			}
			catch (NullPointerException e) {
				dir = null;
			}
			
		}
		
		// A missing directory is created with mkdirs, including parents, and a null is returned if
		// creation fails; an existing path is accepted only if it is a directory, so a plain file
		// of that name also yields null.
		if ( dir != null ) {
			if ( !dir.exists() ) {
				if ( dir.mkdirs() ) {
					return dir.getAbsolutePath();
				}
			}
			else {
				if ( dir.isDirectory() ) {
					return dir.getAbsolutePath();
				}
			}
		}
		
		return null;
	}
	
	public static boolean isAutoScrollPage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_auto_scroll_page", false);
	}
	
	public static boolean isReadingsChapterPanel(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_chapter_panel", true);
	}

	/**
	 * The hot key string is parsed and compared with 1; the default "2" makes this false, and a
	 * null context returns false without reading.
	 */
	public static boolean isHotKeyTts(Context context) {
		if ( context == null )
			return false;
			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("pref_manipulate_hot_key", "2")) == 1 ;
	}

	/**
	 * Compares the same hot key with 0; note that a null context returns true here, the opposite
	 * of isHotKeyTts, while the default "2" gives false.
	 */
	public static boolean isHotKeyDisabled(Context context) {
		if ( context == null )
			return true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("pref_manipulate_hot_key", "2")) == 0 ;
	}

	/**
	 * Returns the parsed hot key itself, 2 when unset; a non-numeric stored string throws
	 * NumberFormatException, as it does in the two checks above.
	 */
	public static int getHotKey(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("pref_manipulate_hot_key", "2"));
	}
	
	// Tts	
	public static boolean isTtsSwitchPage(Context context) {
		if ( context == null )
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_tts_switch_page", false);
	}

	/**
	 * A null context returns false; otherwise the boolean defaults to false.
	 */
	public static boolean isTtsDebug(Context context) {
		if ( context == null )
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_tts_debug", false);
	}
	
	/**
	 * Defaults to true; importSettings restores it as a boolean parsed from text.
	 */
	public static boolean isReadingsForceBreak(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_force_break", true);
	}

	public static boolean isDoubleTapToTts(Context context) {
		if ( context == null )
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_double_tap_to_tts", false);
	}
	
	public static boolean isTtsBackKeyToStop(Context context) {
		if ( context == null )
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_tts_back_key_to_stop", false);
	}
	
	public static boolean isActivateTts(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_activate_tts", true);
	}
	
	public static boolean isTtsBackgroundActivated(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_tts_activate_tts_background", true);
	}
	
	public static boolean isTtsLowerBrightness(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_tts_lower_brightness", true);
	}
	
	public static void setTtsSpeed(Context context,int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_manipulate_tts_speed", value);
		editor.apply();
	}
	
	/**
	 * A null context returns 1, which differs from the stored default of 3 used when the key is
	 * absent.
	 */
	public static int getTtsSpeed(Context context) {
		if ( context == null )
			return 1;
		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("pref_manipulate_tts_speed", 3);
	}

	/**
	 * A null context returns 2, the same number as the stored default "2", so both cases give 2.
	 */
	public static int getClickToEnlargePics(Context context) {
		if ( context == null )
			return 2;
		
		int val;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("pref_manipulate_click_to_enlarge_pics","2");
        val = Integer.parseInt(value);
        
		return val;
	}
	
	/**
	 * Compares the raw string with "1" without parsing, so the default "0" and any other text give
	 * false.
	 */
	public static boolean isReturnKeyEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_manipulate_return", "0");
		return value.equals("1");
	}

	/**
	 * Both a null context and an absent key give true.
	 */
	public static boolean isSwipeChapters(Context context) {
		if ( context == null )
			return true;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_swpie_chapters", true);
	}

	public static void setExpandBookmarks(Context context, boolean expand) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_expand_bookmarks", expand);
		editor.apply();
	}

	/**
	 * A null context and an absent key both give false; setExpandBookmarks writes the same key.
	 */
	public static boolean isExpandBookmarks(Context context) {
		if ( context == null )
			return false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_expand_bookmarks", false);
	}
	
	public static boolean isFavClearCache(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_fav_clear_cache", false);
	}
	
	/**
	 * Defaults to true; disableReminderInternalStorage stores false, after which this stays false
	 * until the key is rewritten.
	 */
	public static boolean isReminderInternalStorage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_reminder_internal_storage", true);
	}

	public static void disableReminderInternalStorage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_reminder_internal_storage", false);
		editor.apply();
	}
	
	public static boolean isFavCheckForum(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_fav_check_forum", true);
	}
	
	public static boolean isFavForumUpdateDl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_fav_forum_update_dl", true);
	}
	
	public static boolean isFavAutoDownloadNewChapters(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_fav_auto_download_new_chapters", false);
	}
	
	/**
	 * Parses the open-method string and checks for 0, so the default "0" gives true and "1" gives
	 * false; non-numeric text throws NumberFormatException.
	 */
	public static boolean isFavCatOpenByDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_fav_cat_open_method", "0");
		return Integer.parseInt(value) == 0;
	}
	
	public static boolean isFavBeTop(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_fav_be_top", true);
	}
	
	/**
	 * Values above 1 fall back to 0, the same rule setDlSortingAndOrder applies before writing.
	 */
	public static int getDlSorting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ret = prefs.getInt("pref_dl_sorting", 0);
		
		if ( ret > 1 )
			ret = 0;
		
		return ret;
	}
	
	/**
	 * Each argument above 1 is replaced by 0 before it is stored, so setDlSortingAndOrder(context,
	 * 2, 1) stores sorting 0 and order 1; negatives are stored as given.
	 */
	public static void setDlSortingAndOrder(Context context,int sorting,int order) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if ( sorting > 1 ) 
			sorting = 0;
		editor.putInt("pref_dl_sorting", sorting);
		if ( order > 1 ) 
			order = 0;

		editor.putInt("pref_dl_order", order);
		editor.apply();
	}

	/**
	 * Applies the same above-1 fallback as getDlSorting, which also covers values written by
	 * importSettings without clamping.
	 */
	public static int getDlOrder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ret = prefs.getInt("pref_dl_order", 0);
		
		if ( ret > 1 )
			ret = 0;
		
		return ret;
	}
	
	/**
	 * A named private preference file separate from the default one; only the three translucency
	 * methods use it, and importSettings never writes to it.
	 */
	private static SharedPreferences getTranslucentPrefs(Context context) {
		return context.getSharedPreferences("tw.mivetra.easyreader.TRANSLUCENT",Context.MODE_PRIVATE);
	}
	
	/**
	 * Public so other code can share the per-site file that setViewAuthorOnly, isViewAuthorOnly,
	 * setUsingHtmlExtract and importSettings all write or read.
	 */
	public static SharedPreferences getSitesPrefs(Context context) {
		return context.getSharedPreferences("tw.mivetra.easyreader.SITES",Context.MODE_PRIVATE);
	}

	/**
	 * A null context and an absent key both give true.
	 */
	public static boolean isPullToRefresh(Context context) {
		
		if ( context == null )
			return true;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_manipulate_pull_to_refresh", true);
	}

	// Sites 
	public static void setViewAuthorOnly(Context context,String site,String bookId,boolean onlyAuthor) {
		SharedPreferences prefs = getSitesPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		String name = "pref_view_author_only_"+site+"_"+bookId;
		editor.putBoolean(name, onlyAuthor);
		editor.apply();
	}
	
	/**
	 * Builds the same key as setViewAuthorOnly and returns false for any site and book pair never
	 * set.
	 */
	public static boolean isViewAuthorOnly(Context context,String site,String bookId) {
		SharedPreferences prefs = getSitesPrefs(context);
		String name = "pref_view_author_only_"+site+"_"+bookId;
		return prefs.getBoolean(name, false);
	}

	/**
	 * Keyed by site alone, so the flag covers every book of that site; it is written to the
	 * per-site file, not the default one.
	 */
	public static void setUsingHtmlExtract(Context context,String site,boolean enable) {
		SharedPreferences prefs = getSitesPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		String name = "pref_using_html_extract_"+site;
		editor.putBoolean(name, enable);
		editor.apply();
	}
	
	// Sync

	public static String getSyncAccount(Context context) {
		// Returns null when no account is stored, including after clearSyncCloud.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("pref_sync_account",null);
	}
	
	/**
	 * Returns -1 when no cloud is stored, which is also the value after clearSyncCloud removes the
	 * key.
	 */
	public static int getSyncCloud(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("pref_sync_cloud", -1);
	}
	
	/**
	 * Cloud id and account are written in one apply(), so the pair changes together in memory.
	 */
	public static void setSyncCloudAndAccount(Context context,int cloudId,String account) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_sync_cloud", cloudId);
		editor.putString("pref_sync_account", account);
		editor.apply();
	}
	
	/**
	 * Removes both keys, so getSyncCloud then returns -1 and getSyncAccount returns null; the last
	 * sync time is left untouched.
	 */
	public static void clearSyncCloud(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("pref_sync_cloud");
		editor.remove("pref_sync_account");
		editor.apply();
	}
	
	/**
	 * Returns 0 when the key is absent; setSyncLastTime removes the key instead of storing 0.
	 */
	public static long getSyncLastTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong("pref_sync_last_time", 0);
	}
	
	/**
	 * A time of 0 removes the key, which reads back as 0 through the getter's default; any other
	 * value, including negatives, is stored as given.
	 */
	public static void setSyncLastTime(Context context,long time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if ( time == 0 )
			editor.remove("pref_sync_last_time");
		else
			editor.putLong("pref_sync_last_time", time);
		editor.apply();
	}
	
	public static boolean isSyncShowNoti(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_sync_shownoti", true);
	}
	
	/**
	 * Parsed from a string with default "1"; the null check replaces a null value with "1" before
	 * parsing.
	 */
	public static int getSyncOption(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("pref_sync_option", "1");
		if ( value == null )
			value = "1";
		return Integer.parseInt(value);
	}
	
	/**
	 * True only when the item set exists and has at least one entry; isSyncItemsEmpty returns the
	 * exact opposite for every stored state.
	 */
	public static boolean hasSyncItems(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> set = prefs.getStringSet("pref_sync_items_v2", null);
		return set != null && set.size() > 0;
	}
	
	/**
	 * Counts entries only: any set with exactly four strings returns true, whatever those strings
	 * are, and an absent set returns false.
	 */
	public static boolean isSyncAllItemsSelected(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> set = prefs.getStringSet("pref_sync_items_v2", null);
		return set != null && set.size() == 4;
	}
	
	public static boolean isSyncItemsEmpty(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> set = prefs.getStringSet("pref_sync_items_v2", null);
		return set == null || set.isEmpty();
	}
	
	/**
	 * Items are held as strings, so the int is converted first: 12 is looked up as "12"; an absent
	 * set returns false.
	 */
	public static boolean isSyncItemSelected(Context context,int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> set = prefs.getStringSet("pref_sync_items_v2", null);
		return set != null && set.contains(Integer.toString(value));
	}
	
	/**
	 * Thin wrapper around isSyncItemSelected with the fixed item 12; the three wrappers below do
	 * the same for 13, 14 and 11.
	 */
	public static boolean isSyncItem12Selected(Context context) {
		return isSyncItemSelected(context,12);
	}

	public static boolean isSyncItem13Selected(Context context) {
		return isSyncItemSelected(context,13);
	}
	
	public static boolean isSyncItem14Selected(Context context) {
		return isSyncItemSelected(context,14);
	}
	
	public static boolean isSyncItem11Selected(Context context) {
		return isSyncItemSelected(context,11);
	}

	// The names sync.SyncAgent uses. The agent app index is the cloud id; items 11 favourites,
	// 12 bookmarks (the novels command), 13 read logs (history), 14 sites (the settings command).
	public static int getSyncAgentIndex(Context context) { return getSyncCloud(context); }
	public static void setSyncAccount(Context context, int cloudId, String account) { setSyncCloudAndAccount(context, cloudId, account); }
	public static boolean isSyncItemEnabled(Context context, int value) { return isSyncItemSelected(context, value); }
	public static boolean isSyncFavoritesEnabled(Context context) { return isSyncItemSelected(context, 11); }
	public static boolean isSyncNovelsEnabled(Context context) { return isSyncItemSelected(context, 12); }
	public static boolean isSyncHistoryEnabled(Context context) { return isSyncItemSelected(context, 13); }
	public static boolean isSyncSettingsEnabled(Context context) { return isSyncItemSelected(context, 14); }
	/**
	 * Only the last sync time is cleared, by passing 0 which setSyncLastTime turns into a removal;
	 * the cloud id and account stay until clearSyncCloud runs.
	 */
	public static void clearSyncState(Context context) { setSyncLastTime(context, 0); }

	// Readings

	public static int getReadingsPagedChapter(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_readings_paged_chapter","0");
		return Integer.parseInt(val); 
	}

	public static boolean isReadingsPagedChapterOn(Context context) {
		return getReadingsPagedChapter(context) == 1;
	}

	/**
	 * The current position is a parsed string with default "2", while getPrevReadingsChapterPos
	 * reads a separate int key with the same default, so the two are stored with different types.
	 */
	public static int getReadingsChapterPos(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString("prefs_readings_chapter_pos","2");
		return Integer.parseInt(val); 
	}

	public static int getPrevReadingsChapterPos(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("prefs_prev_readings_chapter_pos",2);
	}

	/**
	 * Stores the position as an int; getMyNovelsPrevSelected returns 1 until something is stored.
	 */
	public static void setMyNovelsPrevSelected(Context context,int pos) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("my_novels_prev_selected", pos);
		editor.apply();
	}

	public static int getMyNovelsPrevSelected(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("my_novels_prev_selected",1);
	}

	public static boolean isReadingsDisplayCutOff(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_display_cut_off", false);
	}

	/**
	 * Compares the raw string with "1", which is also the default, so the result is true until
	 * another value is stored.
	 */
	public static boolean isReadingsAdPosOne(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("prefs_readings_ad_pos", "1");
		return value.equals("1");
	}

	public static boolean isReadingsBackgroundAsImg(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_background_as_img", false);
	}

	// background image depends on the current day/night mode
	public static String getReadingsBgImg(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The day or night key is chosen on every call by asking PrefsHelper for the current mode,
		// so the same call returns a different image after the mode switches, and null when no
		// image was stored for that mode.
		if ( PrefsHelper.getInstance(context).day_mode() ) {
			return prefs.getString("pref_readings_bg_img_day", null);
		}
		return prefs.getString("pref_readings_bg_img_night", null);
	}

	public static void setReadingsBgImg(Context context, String path) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Writes only the key for the active mode and leaves the other mode's image as it was; a
		// null path removes the key, since putString with null acts as remove.
		if ( PrefsHelper.getInstance(context).day_mode() ) {
			prefs.edit().putString("pref_readings_bg_img_day", path).apply();
		}
		else {
			prefs.edit().putString("pref_readings_bg_img_night", path).apply();
		}
	}

	public static boolean isReadingsBackgroundRepeat(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_background_repeat", false);
	}

	public static boolean isReadingsBackgroundScroll(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_background_scroll", false);
	}

	/**
	 * Kept as a string with default "999" and parsed; getScreenTimeoutMillis maps the parsed
	 * number to a duration.
	 */
	public static int getScreenTimeoutValue(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("pref_readings_screen_timeout", "999"));
	}

	/**
	 * True when the stored value is 999 or the key is absent, since "999" is the default.
	 */
	public static boolean isScreenTimeoutDefault(Context context) {
		return getScreenTimeoutValue(context) == 999;
	}
	
	/**
	 * Maps each stored choice to milliseconds, so 2 gives 30*60*1000 = 1,800,000 and 5 gives
	 * 10,800,000, which still fits in an int; 999 and any value outside the listed cases leave the
	 * initial -1.
	 */
	public static int getScreenTimeoutMillis(Context context) {
		int timeout = -1;
		int value = getScreenTimeoutValue(context);
		switch (value) {
			case 0:
				timeout = 5*60*1000;
				break;
			case 1:
				timeout = 15*60*1000;
				break;
			case 2:
				timeout = 30*60*1000;
				break;
			case 3:
				timeout = 45*60*1000;
				break;
			case 4:
				timeout = 60*60*1000;
				break;
			case 5:
				timeout = 180*60*1000;
				break;
			case 999:
				timeout = -1;
				break;
		}
		return timeout;
	}

	/**
	 * Parsed from a string with default "-1", so an unset value returns -1.
	 */
	public static int getReadingsSpaces(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String spaces = prefs.getString("pref_readings_spaces", "-1");
		return Integer.parseInt(spaces);
	}

	public static int getTextWordPadding(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("pref_text_word_padding",0);
	}

	public static void setTextWordPadding(Context context, int padding) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_text_word_padding", padding);
		editor.apply();
	}

	public static boolean isReadingsStatusBar(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_readings_status_bar", false);
	}

	/**
	 * Returns false on the first call and at the same time stores true, so every later call
	 * returns true; the stored key is never reset here.
	 */
	public static boolean consumeNavHelpLearned(Context context) {
		final String navKeyLearned = "nav_help_learned_v2";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean learned = prefs.getBoolean(navKeyLearned,false);
		if ( !learned ) {
			prefs.edit().putBoolean(navKeyLearned, true).apply();
		}

		return learned;
	}

	/**
	 * A null, empty or whitespace-only value such as "  " removes the key; anything else is stored
	 * exactly as passed, without trimming.
	 */
	public static void setMiscFeature(Context context,String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if ( value == null || value.trim().length() == 0 )
			prefs.edit().remove("_misc_feature_v2").apply();
		else
			prefs.edit().putString("_misc_feature_v2", value).apply();
	}
	
	/**
	 * Returns null after a removal by setMiscFeature or when nothing was stored; importSettings
	 * never restores this key.
	 */
	public static String getMiscFeature(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getString("_misc_feature_v2", null);
	}
	
	/**
	 * Parsed from a string with default "2"; the odd and even checks below both build on this
	 * number.
	 */
	public static int getReadlogMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String value = prefs.getString("pref_readings_show_readlog_2", "2");
		return Integer.parseInt(value);
	}
	
	/**
	 * True for modes 1 and 3, so mode 3 satisfies both this and isReadlogEvenMode, while the
	 * default 2 gives false here.
	 */
	public static boolean isReadlogOddMode(Context context) {
		int mode = getReadlogMode(context);
		return mode == 1 || mode == 3;
	}
	
	/**
	 * True for modes 2 and 3, so the default 2 gives true; mode 0 or 1 gives false.
	 */
	public static boolean isReadlogEvenMode(Context context) {
		int mode = getReadlogMode(context);
		return mode == 2 || mode == 3;
	}
	
	// bookshelf	
	public static int getBookshelfLineNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String num = prefs.getString("pref_readings_bookshelf_line_number", "2");
		return Integer.parseInt(num);
	}
	
	/**
	 * Uses the stored value as an index into a string array resource and parses that entry, so a
	 * stored "2" reads the third entry; an index beyond the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getBookshelfLineNumberText(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String num = prefs.getString("pref_readings_bookshelf_line_number", "2");
		
		Resources res = context.getResources();
		String[] nums = res.getStringArray(R.array.pref_readings_bookshelf_line_number_options);
		return Integer.parseInt(nums[Integer.parseInt(num)]);
	}
	
	/**
	 * Compares the raw style string with "0", so an unset style counts as the default;
	 * isBookshelfAdStyleOne checks "1", and any other value makes both false.
	 */
	public static boolean isBookshelfAdStyleDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String style = prefs.getString("pref_ads_bookshelf_style", "0");
		return style.equals("0");
	}

	public static boolean isBookshelfAdStyleOne(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String style = prefs.getString("pref_ads_bookshelf_style", "0");
		return style.equals("1");
	}

	/**
	 * Restores a list of exported key/value pairs. Known keys are written to the default file with
	 * the type their getters expect, cookie keys go to the cookie file, and SITES_ keys plus other
	 * unmatched keys go to the per-site file.
	 */
	public static void importSettings(Context context, List<SettingKeyValue> settings) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Cookie and site entries are collected during the loop and written after it, each to its
		// own file with its own editor.
		List<SettingKeyValue> cookies = new ArrayList<SettingKeyValue>();
		List<SettingKeyValue> sites = new ArrayList<SettingKeyValue>(settings.size());
		
		// Every default-file write in the loop goes into this one editor, so none is visible until
		// the apply() after the loop.
		SharedPreferences.Editor editor = prefs.edit();
		
		// Each entry is tested against the key checks in order and the first match ends its
		// handling with continue, so a key is written at most once per entry; the cookie, SITES_
		// and pref rules at the end only see keys no earlier check claimed.
		for ( SettingKeyValue setting : settings ) {
			
			// skip good_ keys, last read book, book number
			if ( setting.key.startsWith("good_") 
					|| setting.key.equalsIgnoreCase("_lastread_book") 
					|| setting.key.equalsIgnoreCase("_thisisbooknumber") ) {
				continue;
			}
			
			// String-typed settings are copied as value.toString() without conversion, matching
			// getters that parse strings themselves.
			if ( setting.key.equals("prefs_general_default_page") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_general_app_theme") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_general_language") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			// Boolean.parseBoolean is true only for "true" in any letter case, so an exported "1"
			// or "yes" is restored as false.
			if ( setting.key.equals("prefs_general_brightness_auto") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			// Int settings go through Float.parseFloat and a cast, so "75" and "75.9" both become
			// 75; text that is not a number throws NumberFormatException, which leaves this editor
			// unapplied, and the cookie and site files unwritten as well.
			if ( setting.key.equals("prefs_general_brightness") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_general_read_direction") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_general_main_ui") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_general_menu_text_size") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_general_list_text_size") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_general_show_cover") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_general_get_cover") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_general_cache_novels") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_general_cache_imgs") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_general_unselected_after_op") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_general_search_retrict") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_general_search_result_by_date") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("prefs_general_hw_acceleration") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			// Matched case-insensitively but written under the key as it appears in the import,
			// not the lowercase spelling the getter reads.
			if ( setting.key.equalsIgnoreCase("pref_general_auto_switch_mode") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			// skip prefs_folders_download
			if ( setting.key.equals("prefs_folders_download") ) {
				continue;
			}
			
			if ( setting.key.equals("prefs_folders_bookshelf") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_manipulate_auto_scroll_wait") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_manipulate_auto_scroll_page") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_manipulate_auto_scroll_dis") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			
			// Imported without the range check, so an imported 5000 is stored as is and
			// getAutoScrollTs then reads it as 99.
			if ( setting.key.equals("prefs_manipulate_auto_scroll_ts") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_manipulate_auto_scroll_lock") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_readings_activate_tts") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_manipulate_tts_activate_tts_background") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_manipulate_tts_lower_brightness") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_manipulate_tts_switch_page") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_manipulate_hot_key") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("pref_manipulate_double_tap_to_tts") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_manipulate_tts_back_key_to_stop") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_manipulate_tts_speed") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_manipulate_click_to_enlarge_pics") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("prefs_manipulate_click_to_scroll_t") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_manipulate_smooth_scroll") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;

			}
			if ( setting.key.equals("prefs_manipulate_scroll_percentage") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;

			}

			if ( setting.key.equals("prefs_manipulate_click_to_back") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_manipulate_use_vol_key") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_manipulate_long_press_vol_key") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_manipulate_pull_to_refresh") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_manipulate_return") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("pref_manipulate_swpie_chapters") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("prefs_manipulate_long_press") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_readings_display") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("prefs_readings_font") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("prefs_readings_default_display") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_readings_bookshelf_display") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_readings_bookshelf_line_number") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_readings_image_bg") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_readings_force_break") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_readings_keep_screen_on") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_readings_fullscreen") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}


			if ( setting.key.equals("prefs_readings_immersive_mode") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_readings_display_cut_off") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_readings_spaces") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_readings_screen_timeout") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("pref_readings_status_bar") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_readings_chapter_panel") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_readings_background_repeat") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}


			if ( setting.key.equals("pref_readings_background_scroll") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_readings_background_as_img") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_readings_paged_chapter") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("prefs_readings_chapter_pos") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("pref_ads_interstitial_rotate_lock") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_ads_interstitial_immersive") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_ads_bookshelf_style") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("prefs_readings_ad_pos") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("pref_readings_ad_style") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("prefs_readings_notification") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}


			if ( setting.key.equals("pref_readings_show_readlog_2") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equalsIgnoreCase("pref_readings_auto_switch_mode") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			// The day and night switch values share one branch; each is truncated through a float
			// into an int like other numeric keys.
			if ( setting.key.equalsIgnoreCase("pref_day_switch") 
					|| setting.key.equalsIgnoreCase("pref_night_switch") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_fav_clear_cache") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_fav_search_also_favcat") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_fav_cat_open_method") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("prefs_fav_go_to_lastchapter") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("prefs_fav_check_update_on_network") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			
			if ( setting.key.equals("prefs_fav_auto_check_update_interval") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("pref_fav_check_forum") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_fav_forum_update_dl") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_fav_auto_download_new_chapters") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_fav_sort") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_fav_sort_order") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_fav_be_top") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("prefs_plugins_auto_check") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_plugins_internal") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			
			if ( setting.key.equals("pref_app_compatitable") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_text_encoding") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			// The only key restored as a float, keeping fractions so it matches getTextSize.
			if ( setting.key.equals("prefs_text_size") ) {
				editor.putFloat(setting.key, Float.parseFloat(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_text_line_height") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}


			if ( setting.key.equals("pref_text_word_padding") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_text_padding_h") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_content_day_mode") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_content_day_text_color") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_content_day_bg_color") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_content_night_text_color") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}
			if ( setting.key.equals("prefs_content_night_bg_color") ) {
				editor.putString(setting.key, setting.value.toString());
				continue;
			}

			if ( setting.key.equals("pref_use_offline_sites") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_show_fav_reminder") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("prefs_show_downloaded_only") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_show_empty_folders") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_bookshelf_sort") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("prefs_bookshelf_sort_order") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}
			if ( setting.key.equals("pref_expand_bookmarks") ) {
				editor.putBoolean(setting.key, Boolean.parseBoolean(setting.value.toString()));
				continue;
			}

			// Imported without the above-1 fallback that setDlSortingAndOrder applies;
			// getDlSorting and getDlOrder apply it when reading.
			if ( setting.key.equals("pref_dl_sorting") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}

			if ( setting.key.equals("pref_dl_order") ) {
				editor.putInt(setting.key, (int)Float.parseFloat(setting.value.toString()));
				continue;
			}

			// Keys ending in "_cookie" or starting with "CookiePrefsFile_" are set aside for the
			// cookie file instead of the default one.
			if ( setting.key.endsWith("_cookie") 
					|| setting.key.startsWith("CookiePrefsFile_") ) {
				cookies.add(setting);
				continue;
			}
			
			// Keys starting with "SITES_" are set aside for the per-site file; the prefix is
			// stripped later.
			if ( setting.key.startsWith("SITES_") ) {
				sites.add(setting);
				continue;
			}

			// Dropped, so the misc feature value on this device stays as it was after an import.
			if ( setting.key.equals("_misc_feature_v2") ) {
				continue;
			}

			// add other keys to sites
			if ( setting.key.startsWith("pref") ) {
				// among the remaining pref keys only author only settings go to sites
				if ( !setting.key.startsWith("prefs_show_author_only") ) {
					// Every other key starting with "pref" that reached this point is dropped, so
					// an unknown preference key never lands in either file.
					continue;
				}
			}

			// Whatever remains, such as a key starting with neither "pref" nor "SITES_", goes to
			// the per-site file under its full name.
			sites.add(setting);
		}
		
		// The default-file batch is applied before the other files are touched; each of the three
		// apply() calls stands alone, so each file's batch is committed separately.
		editor.apply();
		
		if ( cookies.size() > 0 ) {
			// The cookie file is opened only when at least one cookie entry exists, so an import
			// without cookies leaves it untouched.
			prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
			editor = prefs.edit();
			for ( SettingKeyValue cookie : cookies ) {
				if ( cookie.key.startsWith("CookiePrefsFile_") ) {
					// substring(16) removes the 16-character "CookiePrefsFile_" prefix, so
					// "CookiePrefsFile_session" is stored as "session"; keys ending in "_cookie"
					// keep their full name, and every value is written as a string.
					editor.putString(cookie.key.substring(16), cookie.value.toString());
				}
				else {
					editor.putString(cookie.key, cookie.value.toString());
				}
			}
			editor.apply();
		}
		
		if ( sites.size() > 0 ) {
			// The per-site file is opened only when at least one site entry was collected.
			prefs = getSitesPrefs(context);
			editor = prefs.edit();
			String key;
			for ( SettingKeyValue site : sites ) {
				key = site.key;
				if ( key.startsWith("SITES_") ) {
					// substring(6) removes the 6-character "SITES_" prefix, so "SITES_font" is
					// stored as "font"; keys collected without the prefix keep their full name.
					key = site.key.substring(6);
				}

				// skip author only setting
				if ( key.startsWith("author_id_") || key.startsWith("prefs_show_author_only") ) {
					// Entries whose key, after prefix removal, starts with "author_id_" or
					// "prefs_show_author_only" are not written to the per-site file.
					continue;
				}

				// Every restored site value is written with putString, whatever type it had when
				// exported.
				editor.putString(key, site.value.toString());
			}
			editor.apply();
		}
		
	}
	
	/**
	 * Stores a long under a key that importSettings skips, so an import does not change it.
	 */
	public static void setLastReadBook(Context context,long ts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("_lastread_book", ts);
		editor.apply();
	}
	
	/**
	 * Returns 0 when nothing has been stored by setLastReadBook.
	 */
	public static long getLastReadBook(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong("_lastread_book", 0);
	}

	public static boolean isDisabled(Context context) {
		return false;
	}

	/** Whether the battery-optimisation notice may still be shown (BatteryNotiDialog's check box). */
	public static boolean isShowBatteryNoti(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_battery_noti", true);
	}

	/**
	 * Writes the flag that isShowBatteryNoti reads; storing false makes that getter return false
	 * from then on.
	 */
	public static void setShowBatteryNoti(Context context, boolean show) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_battery_noti", show).apply();
	}
}
