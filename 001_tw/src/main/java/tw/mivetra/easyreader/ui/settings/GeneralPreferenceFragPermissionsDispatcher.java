/*
 * Gates two GeneralPreferenceFrag actions on the external-storage write permission.
 * withStoragePermission only reports granted or denied back to the fragment. clearCacheWithCheck
 * must remember the caller's request code, so it stores a pending request that holds the fragment
 * weakly and replays clearCache with that code once the result for code 7 succeeds.
 */
package tw.mivetra.easyreader.ui.settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class GeneralPreferenceFragPermissionsDispatcher {

    private static final int REQUEST_WITHSTORAGEPERMISSION = 6;

    private static final String[] WITHSTORAGEPERMISSION =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Code 7 only routes the result; the caller's requestCode travels inside the pending request.
     */
    private static final int REQUEST_CLEARCACHE = 7;

    private static final String[] CLEARCACHE =
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * A single static slot, so a second clear-cache request made before the result replaces the
     * first.
     */
    private static GrantableRequest pendingClearCacheRequest;

    static void withStoragePermission(GeneralPreferenceFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), WITHSTORAGEPERMISSION)) {
            target.onStoragePermissionGranted();
        } else {
            PermissionUtils.a(target, WITHSTORAGEPERMISSION, REQUEST_WITHSTORAGEPERMISSION);
        }
    }

    static void clearCacheWithCheck(GeneralPreferenceFrag target,
                                    int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), CLEARCACHE)) {
            target.clearCache(requestCode);
        } else {
            pendingClearCacheRequest = new GeneralPreferenceFragClearCachePermissionRequest(target, requestCode);
            PermissionUtils.a(target, CLEARCACHE, REQUEST_CLEARCACHE);
        }
    }

    static void onPermissionResult(GeneralPreferenceFrag target, int requestCode,
                                   int[] grantResults) {
        // Code 6 is answered directly on the passed target. Code 7 goes through the pending
        // request, which is cleared after either outcome so it cannot run twice.
        switch (requestCode) {
            case REQUEST_WITHSTORAGEPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
            case REQUEST_CLEARCACHE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingClearCacheRequest != null) {
                        pendingClearCacheRequest.grant();
                    }
                } else {
                    target.onStoragePermissionDenied();
                }
                pendingClearCacheRequest = null;
                break;
        }
    }

    /**
     * The WeakReference lets the fragment be collected while a request is pending; grant, proceed
     * and cancel then return without acting.
     */
    private static final class GeneralPreferenceFragClearCachePermissionRequest implements GrantableRequest {
        private final WeakReference<GeneralPreferenceFrag> frag;
        private final int requestCode;

        private GeneralPreferenceFragClearCachePermissionRequest(GeneralPreferenceFrag target, int requestCode) {
            this.frag = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void grant() {
            GeneralPreferenceFrag target = frag.get();
            if (target == null) return;
            target.clearCache(requestCode);
        }

        /**
         * Repeats the call clearCacheWithCheck makes, with the same permission array and code.
         */
        @Override
        public void proceed() {
            GeneralPreferenceFrag target = frag.get();
            if (target == null) return;
            PermissionUtils.a(target, CLEARCACHE, REQUEST_CLEARCACHE);
        }

        @Override
        public void cancel() {
            GeneralPreferenceFrag target = frag.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }
}
