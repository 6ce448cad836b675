package tw.mivetra.novelpluginsv2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings that the site classes read (the app's default preferences).
 */
public class PrefsUtils {

	/**
	 * The pages of a chapter are shown as a list of links (true) or as a drop-down (false): the
	 * app's "pref_readings_paged_chapter" ("1" = list). Apps before 1.2.4 have no drop-down.
	 */
	public static boolean isPagedChapterList(Context context, boolean app124Up) {
		if (!app124Up) {
			return true;
		}
		String val = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_readings_paged_chapter", "0");
		return "1".equals(val);
	}
}
