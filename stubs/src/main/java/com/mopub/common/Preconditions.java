/*
 * Stand-in (stubs/) for com.mopub.common.Preconditions of the MoPub SDK (not served).
 */
package com.mopub.common;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
