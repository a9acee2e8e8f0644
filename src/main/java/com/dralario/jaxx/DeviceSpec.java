/*
 * Reads the navigation bar height by looking up the system's dimension resource by name from a
 * Context.
 */
package com.dralario.jaxx;

import android.content.Context;
import android.content.res.Resources;

public class DeviceSpec {

    /** The height in pixels of the system's navigation bar, 0 where the system has none */
    public int GetNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so that case yields 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
