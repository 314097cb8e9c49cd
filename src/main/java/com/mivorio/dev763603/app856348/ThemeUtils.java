package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the app's themes.
 */
public final class ThemeUtils {
    /** The resource an attribute of the context's theme points at; 0 when there is none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references until a resource id is reached.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A colour attribute of the context's theme; -1 when there is none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)
                || value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return -1;
        }
        return value.data;
    }

    /** The background colour of a style, the app's primary colour when the style sets none. */
    static int getThemeColor(Context context, int styleRes) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.colorPrimary});
        // When the style has no colorPrimary, the theme's is used, and -1 if the theme has none
        // either.
        int color = values.getColor(0, resolveColor(context, R.attr.colorPrimary));
        // The TypedArray must not be used after recycle().
        values.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1: yellow (255,255,0) gives 0.886 and black text; pure red
        // gives 0.299 and white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour, dimmed toward the background for a control that is off. */
    static int getInactiveColor(int background, int active) {
        // Each channel is averaged with integer division and alpha is dropped: white on black
        // gives (127,127,127), fully opaque.
        return Color.rgb((Color.red(active) + Color.red(background)) / 2, (Color.green(active) + Color.green(background)) / 2,
                (Color.blue(active) + Color.blue(background)) / 2);
    }
}
