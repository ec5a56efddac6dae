// Part of the Google Mobile Ads stand-in: see AdView.java.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /**
     * A banner's height in dp.
     */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
