/*
 * Converts dp to pixels using the system density; 16 dp at density 2.0 gives 32.0.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;

public final class Helper {

    private Helper() {
    }

    public static float convertDpToPixels(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
