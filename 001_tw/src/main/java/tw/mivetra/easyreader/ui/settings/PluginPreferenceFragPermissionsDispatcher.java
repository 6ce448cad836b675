/*
 * Runs PluginPreferenceFrag.loadPlugins directly when the storage write permission is held,
 * otherwise calls PermissionUtils.a with code 8. onPermissionResult loads the plugins on success
 * or calls onStoragePermissionDenied on refusal, and ignores other codes. Nothing is stored
 * between the two calls.
 */
package tw.mivetra.easyreader.ui.settings;

import permissions.dispatcher.PermissionUtils;

final class PluginPreferenceFragPermissionsDispatcher {

    private static final int REQUEST_LOADPLUGINS = 8;

    private static final String[] LOADPLUGINS =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void loadPluginsWithCheck(PluginPreferenceFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), LOADPLUGINS)) {
            target.loadPlugins();
        } else {
            PermissionUtils.a(target, LOADPLUGINS, REQUEST_LOADPLUGINS);
        }
    }

    static void onPermissionResult(PluginPreferenceFrag target, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOADPLUGINS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.loadPlugins();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
        }
    }
}
