/*
 * Reads the current screen width in pixels from the context's display metrics, which follows the
 * current orientation.
 */
package net.alnetro.linkus.helper.view;

import android.content.Context;

public class DisplayHelper {
    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
