/*
 * Runs FolderPreferenceFrag.chooseFolder when the external-storage write permission is held,
 * otherwise calls PermissionUtils.a with code 5. onPermissionResult then runs chooseFolder on
 * success or onStoragePermissionDenied on refusal, and ignores other codes. No pending state is
 * kept; the action runs on the target passed with the result.
 */
package tw.mivetra.easyreader.ui.settings;

import permissions.dispatcher.PermissionUtils;

final class FolderPreferenceFragPermissionsDispatcher {

    private static final int REQUEST_CHOOSEFOLDER = 5;

    private static final String[] CHOOSEFOLDER =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void chooseFolderWithCheck(FolderPreferenceFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), CHOOSEFOLDER)) {
            target.chooseFolder();
        } else {
            PermissionUtils.a(target, CHOOSEFOLDER, REQUEST_CHOOSEFOLDER);
        }
    }

    static void onPermissionResult(FolderPreferenceFrag target,
                                   int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHOOSEFOLDER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.chooseFolder();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
        }
    }
}
