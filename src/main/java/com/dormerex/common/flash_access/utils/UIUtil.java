/*
 * Converts between pixels and density-independent pixels (dp) using the context's DisplayMetrics,
 * and sizes grid columns from the screen width in dp.
 */
package com.dormerex.common.flash_access.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtil {

    /**
     * Screen width in dp divided by column width, truncated: 1080 px at density 2.625 is about 411
     * dp, so 100 dp columns give 4.
     */
    public static int calculateNoOfColumns(Context context, int columnWidth){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        return (int)(dpWidth / columnWidth);
    }

    public static int calculateColumnWidth(Context context, int noOfColumns, int margins){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // Margins are subtracted after truncation: 411 dp over 3 columns gives 137, minus 8 gives
        // 129 dp.
        return (int)(dpWidth / noOfColumns) - margins;
    }

    public static float convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale: at 420 dpi, 10 dp becomes 26.25
        // px; convertPixelsToDp divides by the same scale.
        float px = dp * ((float) metrics.densityDpi/ DisplayMetrics.DENSITY_DEFAULT);

        return px;
    }

    public static float convertPixelsToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = px / ((float)metrics.densityDpi/ DisplayMetrics.DENSITY_DEFAULT);

        return dp;
    }
}
