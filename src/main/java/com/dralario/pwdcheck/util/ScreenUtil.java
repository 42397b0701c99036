/*
 * Converts the display's pixel size to density-independent pixels; for example, 1080 pixels wide
 * at density 3.0 gives 360 dp.
 */
package com.dralario.pwdcheck.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }
}
