package com.TordaVik;

import android.content.Context;

/** SKELETON (contract): colours from the toolbar theme. */
final class ThemeUtils {
    private ThemeUtils() { }

    static int resolveThemeAttr(Context context, int attr) { return 0; }
    static Context getThemedContext(Context context, int themeResId) { return context; }
    static int getPrimaryColor(Context themed) { return 0xDFFFFFFF; }
    static int getSecondaryColor(Context themed, int fallback) { return fallback; }
}
