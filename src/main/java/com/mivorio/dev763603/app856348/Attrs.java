package com.mivorio.dev763603.app856348;

/**
 * Styleable attribute sets read by index in the app's custom views.
 */
public final class Attrs {
    public static final class Styleable {
        /** aspectFill, aspectHeightRatio, aspectRatioView, aspectWidthRatio, in that order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
