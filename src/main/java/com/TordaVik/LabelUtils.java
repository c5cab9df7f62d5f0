package com.TordaVik;

import android.content.Context;

/** SKELETON (contract): the station (app) label for share texts. */
final class LabelUtils {
    private LabelUtils() { }

    static int getStationId(Context context) { return 0; }
    static String getLabel(Context context, int id) { return ""; }
}
