/*
 * Runs ReadingPreferenceFrag.showReading directly when the storage write permission is held,
 * otherwise calls PermissionUtils.a with code 9. onPermissionResult shows the reading screen on
 * success or calls onStoragePermissionDenied on refusal, and ignores other codes. Nothing is
 * stored between the two calls.
 */
package tw.mivetra.easyreader.ui.settings;

import permissions.dispatcher.PermissionUtils;

final class ReadingPreferenceFragPermissionsDispatcher {

    private static final int REQUEST_SHOWREADING = 9;

    private static final String[] SHOWREADING =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void showReadingWithCheck(ReadingPreferenceFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), SHOWREADING)) {
            target.showReading();
        } else {
            PermissionUtils.a(target, SHOWREADING, REQUEST_SHOWREADING);
        }
    }

    static void onPermissionResult(ReadingPreferenceFrag target, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWREADING:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showReading();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
        }
    }
}
