package com.TordaVik;

/** A screen's handle on its ad; the screens only hold and clear it. */
class AdHandle {
}
