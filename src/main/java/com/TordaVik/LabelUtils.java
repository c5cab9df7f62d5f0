package com.TordaVik;

import android.content.Context;

/** The station (app) label for share texts. */
final class LabelUtils {
    private LabelUtils() { }

    /** The app label's string resource, 0 when the label is a literal. */
    static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int id) {
        return id > 0 ? context.getString(id)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
