/*
 * Holds the application context and tells whether syncing applies. getSyncStatus gives 1 only when
 * the global sync switch is on and, for types 11 to 14, the matching bookmarks, prefs, reading or
 * sites preference also allows it; otherwise it gives 0.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;

import tw.mivetra.easyreader.sync.SyncAgent;

public class DBSyncHelper {

    protected Context appContext = null;

    public DBSyncHelper(Context context) {

        if (context == null) return;

        appContext = context.getApplicationContext();
    }

    /**
     * Returns 1 when sync is on and the preference for the given type allows it, else 0.
     */
    protected final int getSyncStatus(int type) {

        // A helper built with a null context keeps appContext null and always reports 0.
        if (appContext == null) return 0;

        boolean syncOn = SyncAgent.isEnabled(appContext);

        if (syncOn) {

            // Type codes outside 11 to 14 keep the global switch value; for example, type 20 with
            // sync on yields 1.
            switch (type) {
                case 11:
                    syncOn = PrefsUtils.isBookmarksSyncEnabled(appContext);
                    break;
                case 12:
                    syncOn = PrefsUtils.isPrefsSyncEnabled(appContext);
                    break;
                case 13:
                    syncOn = PrefsUtils.isReadSyncEnabled(appContext);
                    break;
                case 14:
                    syncOn = PrefsUtils.isSitesSyncEnabled(appContext);
                    break;
            }
        }

        return syncOn ? 1 : 0;
    }

    /**
     * Reports only the global switch and ignores the per-type preferences.
     */
    protected final boolean isSyncEnabled() {
        return SyncAgent.isEnabled(appContext);
    }
}
