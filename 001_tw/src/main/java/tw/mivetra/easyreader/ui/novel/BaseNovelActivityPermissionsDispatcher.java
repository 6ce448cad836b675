/*
 * Runs a BaseNovelActivity's storage or phone-state action at once when its permissions are
 * already held. Otherwise it asks for them through ActivityCompat with a request code that
 * onPermissionResult later matches to the same action.
 */
package tw.mivetra.easyreader.ui.novel;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BaseNovelActivityPermissionsDispatcher {

    /**
     * Codes 3 and 4 differ from the codes 0–2 and 5–9 used by the settings dispatchers, so their
     * results can be told apart.
     */
    private static final int REQUEST_WITHPHONEPERMISSIONS = 3;

    /**
     * All three permissions must be held before onPhonePermissionsGranted is called directly.
     */
    private static final String[] WITHPHONEPERMISSIONS =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION"};

    private static final int REQUEST_WITHSTORAGEPERMISSION = 4;

    private static final String[] WITHSTORAGEPERMISSION =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void withStoragePermission(BaseNovelActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, WITHSTORAGEPERMISSION)) {
            target.onStoragePermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, WITHSTORAGEPERMISSION, REQUEST_WITHSTORAGEPERMISSION);
        }
    }

    static void withPhonePermissions(BaseNovelActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, WITHPHONEPERMISSIONS)) {
            target.onPhonePermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(target, WITHPHONEPERMISSIONS, REQUEST_WITHPHONEPERMISSIONS);
        }
    }

    /**
     * Takes the result of a request made above. A refused phone request calls nothing, while a
     * refused storage request calls onStoragePermissionDenied. Unknown codes are ignored.
     */
    static void onPermissionResult(BaseNovelActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WITHPHONEPERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhonePermissionsGranted();
                }
                break;
            case REQUEST_WITHSTORAGEPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
        }
    }
}
