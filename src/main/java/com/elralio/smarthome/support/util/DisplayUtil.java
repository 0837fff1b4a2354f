package com.elralio.smarthome.support.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to pixels for the context's screen density, rounded to the nearest pixel.
     */
    public static int dip2Pix(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
