package com.cyvodor.olamide;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return  The resource id the theme attribute names, 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return  The theme's primary text colour (the default colour of a colour state list).
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * @return  The theme's secondary text colour, {@code fallbackColor} when it has none.
     */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * @return  The colour of a theme attribute, 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallbackColor);
        } finally {
            array.recycle();
        }
    }
}
