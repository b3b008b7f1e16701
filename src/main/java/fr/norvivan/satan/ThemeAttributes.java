/*
 * Each lookup obtains a TypedArray for one attribute from the context's theme, reads index 0 and
 * recycles the array in finally, so it is returned even when reading throws. The wrapper from
 * getTheme is the context to pass to getToolbarColor and getSecondaryColor when reading a toolbar
 * theme's colours.
 */
package fr.norvivan.satan;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme ids from theme attributes.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The colour the context's theme gives attr, or -1 when it has none. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, -1);
    }

    /** The theme (style) id the context's theme gives attr, or 0 when it has none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Resource id 0 is never valid, so it stands for an unset attribute.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A context that applies the theme themeId over the context's own theme. */
    public static Context getTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour the toolbar theme draws its title and icons with (android:textColorPrimary). */
    public static int getToolbarColor(Context theme) {
        return color(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The toolbar theme's android:textColorSecondary, or primary when it has none. */
    public static int getSecondaryColor(Context theme, int primary) {
        return color(theme, android.R.attr.textColorSecondary, primary);
    }

    /**
     * fallback comes back when the theme leaves attr unset; index 0 is the only entry because the
     * array is built from attr alone.
     */
    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
