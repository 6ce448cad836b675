/*
 * Gates the sites import behind the write-external-storage permission. importFolder runs directly
 * when the permission is held; otherwise it is requested with code 11. On a result with that code,
 * the folder import starts if granted and the denial message is shown if not. Results with any
 * other code are ignored.
 */
package tw.mivetra.easyreader.ui.sites;

import permissions.dispatcher.PermissionUtils;

final class SitesFragPermissionsDispatcher {
    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void importFolderWithPermissionCheck(SitesFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), storagePermissions)) {
            target.importFolder();
        } else {
            target.requestPermissions(storagePermissions, 11);
        }
    }

    static void onRequestPermissionsResult(SitesFrag target, int requestCode, int[] grantResults) {
        if (requestCode != 11) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.importFolder();
        } else {
            target.showPermissionDenied();
        }
    }
}
