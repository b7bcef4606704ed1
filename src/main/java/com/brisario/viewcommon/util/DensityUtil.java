/*
 * Converts dp to pixels by the display density, rounded to nearest: 10dp at density 2.75 is 27.5,
 * which rounds to 28.
 */
package com.brisario.viewcommon.util;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }
}
