/*
 * Gates RestoreActivity's storage work on the write-external-storage permission.
 * requestStoragePermission either calls onStoragePermissionGranted at once or asks the system, and
 * the activity must pass the system's answer on to handleStoragePermissionResult, which calls back
 * granted or denied.
 */
package tw.mivetra.easyreader.ui;

import android.Manifest;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RestoreActivityPermissionsDispatcher {

    /**
     * Ties the system's answer back to this request; results with any other request code fall
     * through the switch and are ignored.
     */
    private static final int REQUEST_ACCESS_WRITE_DOCUMENT = 10;

    private static final String[] storagePermissions =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestStoragePermission(RestoreActivity target) {
        if (PermissionUtils.hasSelfPermissions((Context) target, storagePermissions)) {
            target.onStoragePermissionGranted();//如果已有相应权限，直接用目标方法执行
        } else {
            //否则申请权限，结果在handleStoragePermissionResult()中处理
            ActivityCompat.requestPermissions(target, storagePermissions, REQUEST_ACCESS_WRITE_DOCUMENT);
        }
    }

    static void handleStoragePermissionResult(RestoreActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_WRITE_DOCUMENT:
                // Takes the granted path only when verifyPermissions accepts the grant results;
                // otherwise the activity gets the denied callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
        }
    }
}
