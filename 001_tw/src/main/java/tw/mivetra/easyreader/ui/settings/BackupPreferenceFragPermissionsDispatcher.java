/*
 * Guards three choosers of BackupPreferenceFrag (backup file, config file and folder) behind the
 * external-storage write permission. Each entry point calls the chooser directly when the
 * permission is held. Otherwise it stores a pending request that holds the fragment weakly along
 * with the caller's request code, then calls PermissionUtils.a with the chooser's own permission
 * code. onPermissionResult matches that code, runs the pending request's grant on success or
 * reports denial, and clears the pending request either way.
 */
package tw.mivetra.easyreader.ui.settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupPreferenceFragPermissionsDispatcher {

    /**
     * Codes 0, 1 and 2 only route permission results; the caller's requestCode is kept separately
     * in the pending request and passed on to the chooser.
     */
    private static final int REQUEST_BKPFILECHOOSER = 0;

    private static final String[] BKPFILECHOOSER =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Static, so there is one pending request per chooser kind; a second call before the result
     * arrives replaces the first.
     */
    private static GrantableRequest pendingBkpRequest;

    private static final int REQUEST_CFGFILECHOOSER = 1;

    private static final String[] CFGFILECHOOSER =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static GrantableRequest pendingCfgRequest;

    private static final int REQUEST_FOLDERCHOOSER = 2;

    private static final String[] FOLDERCHOOSER =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static GrantableRequest pendingFolderRequest;

    static void chooseBkpFileWithCheck(BackupPreferenceFrag target,
                                       int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), BKPFILECHOOSER)) {
            target.chooseBkpFile(requestCode);
        } else {
            // Stored before the permission call, so it is already in place when the result comes
            // back.
            pendingBkpRequest = new BackupPreferenceFragBkpFileChooserPermissionRequest(target, requestCode);
            PermissionUtils.a(target, BKPFILECHOOSER, REQUEST_BKPFILECHOOSER);
        }
    }

    static void chooseCfgFileWithCheck(BackupPreferenceFrag target,
                                       int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), CFGFILECHOOSER)) {
            target.chooseCfgFile(requestCode);
        } else {
            pendingCfgRequest = new BackupPreferenceFragCfgFileChooserPermissionRequest(target, requestCode);
            PermissionUtils.a(target, CFGFILECHOOSER, REQUEST_CFGFILECHOOSER);
        }
    }

    static void chooseFolderWithCheck(BackupPreferenceFrag target,
                                      int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), FOLDERCHOOSER)) {
            target.chooseFolder(requestCode);
        } else {
            pendingFolderRequest = new BackupPreferenceFragFolderChooserPermissionRequest(target, requestCode);
            PermissionUtils.a(target, FOLDERCHOOSER, REQUEST_FOLDERCHOOSER);
        }
    }

    /**
     * Example: a result for code 1 with every permission granted calls pendingCfgRequest.grant(),
     * which calls chooseCfgFile with the saved requestCode. A refusal calls
     * onStoragePermissionDenied on the target passed here, not on the stored fragment.
     */
    static void onPermissionResult(BackupPreferenceFrag target, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case REQUEST_BKPFILECHOOSER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // With no pending request stored, a granted result runs nothing.
                    if (pendingBkpRequest != null) {
                        pendingBkpRequest.grant();
                    }
                } else {
                    target.onStoragePermissionDenied();
                }
                // Cleared after both outcomes, so a later result cannot replay an old request.
                pendingBkpRequest = null;
                break;
            case REQUEST_CFGFILECHOOSER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCfgRequest != null) {
                        pendingCfgRequest.grant();
                    }
                } else {
                    target.onStoragePermissionDenied();
                }
                pendingCfgRequest = null;
                break;
            case REQUEST_FOLDERCHOOSER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingFolderRequest != null) {
                        pendingFolderRequest.grant();
                    }
                } else {
                    target.onStoragePermissionDenied();
                }
                pendingFolderRequest = null;
                break;
        }
    }

    /**
     * Holds the fragment through a WeakReference so the static pending field does not keep a
     * destroyed fragment alive. Each method returns quietly once the fragment has been collected.
     */
    private static final class BackupPreferenceFragBkpFileChooserPermissionRequest implements GrantableRequest {
        private final WeakReference<BackupPreferenceFrag> frag;
        private final int requestCode;

        private BackupPreferenceFragBkpFileChooserPermissionRequest(BackupPreferenceFrag target, int requestCode) {
            this.frag = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void grant() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.chooseBkpFile(requestCode);
        }

        /**
         * Makes the same PermissionUtils.a call as chooseBkpFileWithCheck, with the same array and
         * code, so its result lands in the REQUEST_BKPFILECHOOSER case.
         */
        @Override
        public void proceed() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            PermissionUtils.a(target, BKPFILECHOOSER, REQUEST_BKPFILECHOOSER);
        }

        /**
         * Takes the same denial path as a refused result.
         */
        @Override
        public void cancel() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }

    /**
     * Same shape as the backup request, but calls chooseCfgFile and uses the config permission
     * code.
     */
    private static final class BackupPreferenceFragCfgFileChooserPermissionRequest implements GrantableRequest {
        private final WeakReference<BackupPreferenceFrag> frag;
        private final int requestCode;

        private BackupPreferenceFragCfgFileChooserPermissionRequest(BackupPreferenceFrag target, int requestCode) {
            this.frag = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void grant() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.chooseCfgFile(requestCode);
        }

        @Override
        public void proceed() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            PermissionUtils.a(target, CFGFILECHOOSER, REQUEST_CFGFILECHOOSER);
        }

        @Override
        public void cancel() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }

    /**
     * Same shape again, for chooseFolder and REQUEST_FOLDERCHOOSER.
     */
    private static final class BackupPreferenceFragFolderChooserPermissionRequest implements GrantableRequest {
        private final WeakReference<BackupPreferenceFrag> frag;
        private final int requestCode;

        private BackupPreferenceFragFolderChooserPermissionRequest(BackupPreferenceFrag target, int requestCode) {
            this.frag = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void grant() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.chooseFolder(requestCode);
        }

        @Override
        public void proceed() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            PermissionUtils.a(target, FOLDERCHOOSER, REQUEST_FOLDERCHOOSER);
        }

        @Override
        public void cancel() {
            BackupPreferenceFrag target = frag.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }
}
