package com.obdarix.suaraburungkenari;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen width rules for the track grid: a screen at least 600dp wide is wide, and its columns
 * are sized from a 600dp reference width.
 */
public class DisplayUtils {
    private static final int REFERENCE_WIDTH_DP = 600;

    public static boolean isWideScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp >= REFERENCE_WIDTH_DP;
    }

    /**
     * The reference width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
