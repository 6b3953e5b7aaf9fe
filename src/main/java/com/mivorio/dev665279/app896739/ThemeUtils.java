/*
 * Static helpers that read values from a Context's theme: style resource ids through
 * resolveAttribute and colors through obtainStyledAttributes.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * The style a theme attribute names, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource, so resourceId names the style
        // itself rather than an attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        // 0 is returned when the theme sets no textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // For a color state list the default color is returned.
        int color = values.getColor(0, fallback);
        // The TypedArray is recycled before returning and must not be used afterwards.
        values.recycle();
        return color;
    }
}
