/*
 * Stand-in (stubs/) for com.vpadn.ads.VpadnAdSize of the Vpon SDK (not served): a width and height
 * in dp (-1 full width, -2 auto height).
 */
package com.vpadn.ads;

public final class VpadnAdSize {
    public static final VpadnAdSize BANNER = new VpadnAdSize(320, 50);
    public static final VpadnAdSize IAB_BANNER = new VpadnAdSize(468, 60);
    public static final VpadnAdSize IAB_LEADERBOARD = new VpadnAdSize(728, 90);
    public static final VpadnAdSize IAB_MRECT = new VpadnAdSize(300, 250);
    public static final VpadnAdSize SMART_BANNER = new VpadnAdSize(-1, -2);

    public VpadnAdSize(int width, int height) {
    }
}
