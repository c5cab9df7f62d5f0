package com.TordaVik;

/** Resource ids that the views read, pointing at the ones aapt generates in R. */
final class ResourceIds {
    static final class StyleableIds {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
