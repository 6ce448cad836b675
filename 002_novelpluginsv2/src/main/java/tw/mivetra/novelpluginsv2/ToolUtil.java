package tw.mivetra.novelpluginsv2;

import android.text.Html;
import android.text.Spanned;

/**
 * Small string helpers for the site classes.
 */
public class ToolUtil {

	/**
	 * True for a non-empty string of digits only.
	 */
	public static boolean isDigitsOnly(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for a non-empty string of letters only.
	 */
	public static boolean isLettersOnly(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetter(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The image folder of a jieqi novel id: the id without its last three digits, or "0".
	 */
	public static String getImgId(String id) {
		if (id != null && id.length() > 3) {
			return id.substring(0, id.length() - 3);
		}
		return "0";
	}

	/**
	 * Trims ordinary and full-width/no-break spaces at both ends; null gives "".
	 */
	public static String trim(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("^[\\s\\u00a0\\u3000]+|[\\s\\u00a0\\u3000]+$", "");
	}

	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
	}
}
