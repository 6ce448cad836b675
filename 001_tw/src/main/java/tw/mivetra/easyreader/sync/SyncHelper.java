/*
 * Keeps sync state in a private SharedPreferences file, read and written through one process-wide
 * instance: the account token, the overall last-sync time and one timestamp per synced data kind.
 * getInstance must be called first; it creates the instance once under a lock and caches the
 * prefs. Setters write with apply(), so readers in the same process see new values at once while
 * the disk write runs in the background. The hasSyncedId checks combine isLoggedIn with membership
 * of a numeric id in a caller-supplied string set.
 */
package tw.mivetra.easyreader.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Helper class for sync process
 */
public class SyncHelper {
    private static final String PREF_FILE = "tw.mivetra.easyreader.SYNC";

    /**
     * Legacy account key: setAccount and clearLegacyAccount remove it, and hasLegacyAccount reads
     * it, but clearAllSyncPrefs does not touch it.
     */
    private static final String PREF_ACCOUNT = "pref_sync_account";

    /**
     * Current sync account.
     */
    private static final String PREF_ACCOUNT_V2 = "pref_sync_account_v2";

    /**
     * last sync schedule timestamp
     */
    private static final String PREF_SCHEDULE_TIMESTAMP = "pref_sync_schedule_timestamp";
    /**
     * last sync favcat timestamp
     */
    private static final String PREF_FAVCAT_TIMESTAMP = "pref_sync_favcat_timestamp";
    /**
     * last sync fav timestamp
     */
    private static final String PREF_FAV_TIMESTAMP = "pref_sync_fav_timestamp";
    /**
     * last sync bk timestamp
     */
    private static final String PREF_BK_TIMESTAMP = "pref_sync_bk_timestamp";
    /**
     * last sync bk clean timestamp
     */
    private static final String PREF_BK_CLEAN_TIMESTAMP = "pref_sync_bk_clean_timestamp";
    /**
     * last sync log timestamp
     */
    private static final String PREF_LOG_TIMESTAMP = "pref_sync_log_timestamp";
    /**
     * last sync log clean timestamp
     */
    private static final String PREF_LOG_CLEAN_TIMESTAMP = "pref_sync_log_clean_timestamp";
    /**
     * last sync note timestamp
     */
    private static final String PREF_NOTE_TIMESTAMP = "pref_sync_note_timestamp";
    /**
     * last sync site timestamp
     */
    private static final String PREF_SITE_TIMESTAMP = "pref_sync_site_timestamp";

    private static final String PREF_SYNC_LAST_TIME = "pref_sync_last_time_v2";


    private static final Object lock = new Object();
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built instance.
     */
    private static volatile SyncHelper instance = null;

    private final SharedPreferences prefs;

    private SyncHelper(final Context context) {
        prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // getAll() returns only after the preference file has been read, so the load happens here
        // rather than on the first getter call.
        prefs.getAll();
    }

    public static SyncHelper getInstance(final Context context) {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Only the first caller's context is used; later calls return the cached
                    // instance and ignore their argument.
                    instance = new SyncHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * Resets the account and every sync timestamp in one batch; afterwards isLoggedIn is false and
     * each timestamp getter returns its default 0.
     */
    public void clearAllSyncPrefs() {
        final SharedPreferences.Editor ed = getPrefs().edit();

        ed.remove(PREF_ACCOUNT_V2);
        ed.remove(PREF_SYNC_LAST_TIME);
        ed.remove(PREF_SCHEDULE_TIMESTAMP);
        ed.remove(PREF_FAVCAT_TIMESTAMP);
        ed.remove(PREF_FAV_TIMESTAMP);
        ed.remove(PREF_SITE_TIMESTAMP);
        ed.remove(PREF_BK_TIMESTAMP);
        ed.remove(PREF_BK_CLEAN_TIMESTAMP);
        ed.remove(PREF_NOTE_TIMESTAMP);
        ed.remove(PREF_LOG_TIMESTAMP);
        ed.remove(PREF_LOG_CLEAN_TIMESTAMP);

        ed.apply();
    }

    /**
     * Storing the new token and dropping the legacy key in the same editor moves the account in
     * one commit, so hasLegacyAccount turns false as soon as getAccount returns the token.
     */
    public void setAccount(final String token) {
        final SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(PREF_ACCOUNT_V2, token);
        ed.remove(PREF_ACCOUNT);
        ed.apply();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Ids are stored as decimal strings, so id 12 matches "12" but not "012"; a null set counts as
     * not containing the id.
     */
    private boolean containsId(final int id, final Set<String> syncIds) {
        return syncIds != null && syncIds.contains(Integer.toString(id));
    }

    public void setFavTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_FAV_TIMESTAMP, timestamp).apply();
    }

    public void setFavcatTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_FAVCAT_TIMESTAMP, timestamp).apply();
    }

    public void setLogCleanTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_LOG_CLEAN_TIMESTAMP, timestamp).apply();
    }

    public void setLogTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_LOG_TIMESTAMP, timestamp).apply();
    }

    public void setNoteTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_NOTE_TIMESTAMP, timestamp).apply();
    }

    public void setScheduleTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_SCHEDULE_TIMESTAMP, timestamp).apply();
    }

    public void setSiteTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_SITE_TIMESTAMP, timestamp).apply();
    }

    public String getAccount() {
        // Null when no account is stored, which is what isLoggedIn tests.
        return getPrefs().getString(PREF_ACCOUNT_V2, null);
    }

    public long getBkCleanTimestamp() {
        // Every timestamp getter uses 0 as its default, so a kind never synced, or cleared, reads
        // as 0.
        return getPrefs().getLong(PREF_BK_CLEAN_TIMESTAMP, 0);
    }

    public long getBkTimestamp() {
        return getPrefs().getLong(PREF_BK_TIMESTAMP, 0);
    }

    public long getFavTimestamp() {
        return getPrefs().getLong(PREF_FAV_TIMESTAMP, 0);
    }

    public long getFavcatTimestamp() {
        return getPrefs().getLong(PREF_FAVCAT_TIMESTAMP, 0);
    }

    public long getLogCleanTimestamp() {
        return getPrefs().getLong(PREF_LOG_CLEAN_TIMESTAMP, 0);
    }

    public long getLogTimestamp() {
        return getPrefs().getLong(PREF_LOG_TIMESTAMP, 0);
    }

    public long getNoteTimestamp() {
        return getPrefs().getLong(PREF_NOTE_TIMESTAMP, 0);
    }

    public long getScheduleTimestamp() {
        return getPrefs().getLong(PREF_SCHEDULE_TIMESTAMP, 0);
    }

    public long getSiteTimestamp() {
        return getPrefs().getLong(PREF_SITE_TIMESTAMP, 0);
    }

    public boolean hasLegacyAccount() {
        // Separate from isLoggedIn: an account held only under the legacy key is not treated as
        // logged in.
        return getPrefs().getString(PREF_ACCOUNT, null) != null;
    }

    /**
     * @return true if logged in and id 12 is in {@code syncIds}
     */
    public boolean hasSyncedId12(final Set<String> syncIds) {
        // Logged out always gives false, whatever the set holds; for example {"12"} with no stored
        // account returns false.
        return isLoggedIn() && containsId(12, syncIds);
    }

    /**
     * @return true if logged in and id 11 is in {@code syncIds}
     */
    public boolean hasSyncedId11(final Set<String> syncIds) {
        return isLoggedIn() && containsId(11, syncIds);
    }

    /**
     * Fast check whether the user logged in
     *
     * @return true if an account is stored
     */
    public boolean isLoggedIn() {
        // Checks only the current account key, not the legacy one.
        return getAccount() != null;
    }

    /**
     * @return true if logged in and id 15 is in {@code syncIds}
     */
    public boolean hasSyncedId15(final Set<String> syncIds) {
        return isLoggedIn() && containsId(15, syncIds);
    }

    /**
     * @return true if logged in and id 13 is in {@code syncIds}
     */
    public boolean hasSyncedId13(final Set<String> syncIds) {
        return isLoggedIn() && containsId(13, syncIds);
    }

    public boolean hasSyncedId14(final Set<String> syncIds) {
        return isLoggedIn() && containsId(14, syncIds);
    }

    public long getLastTime() {
        // Kept under its own key apart from the per-kind timestamps; 0 until setLastTime is first
        // called.
        return getPrefs().getLong(PREF_SYNC_LAST_TIME, 0);
    }

    public void setLastTime(final long timestamp) {
        getPrefs().edit().putLong(PREF_SYNC_LAST_TIME, timestamp).apply();
    }

    public void clearLegacyAccount() {
        getPrefs().edit().remove(PREF_ACCOUNT).apply();
    }

    public void setBkCleanTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_BK_CLEAN_TIMESTAMP, timestamp).apply();
    }

    public void setBkTimestamp(final long timestamp) {
        getPrefs().edit().putLong(PREF_BK_TIMESTAMP, timestamp).apply();
    }

}
