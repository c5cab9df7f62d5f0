package com.TordaVik;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours from the toolbar theme, for the controls that sit on the toolbar's colour. */
final class ThemeUtils {
    private static final int DEFAULT_PRIMARY = 0xDFFFFFFF;

    private ThemeUtils() { }

    /** The resource that the theme gives attr, or 0 when it gives none. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, 0xDFFFFFFF when it has none. */
    static int getPrimaryColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, DEFAULT_PRIMARY);
    }

    /** The theme's secondary text colour, the fallback when it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
