// Stand-in for the Google Mobile Ads banner size. Members are only those the app calls.
package com.google.android.gms.ads;

public class AdSize {

    /** 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_mb";
    }
}
