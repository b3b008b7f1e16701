/*
 * Static helpers that read the app's icon and label from its ApplicationInfo; the private
 * constructor keeps the class from being instantiated.
 */
package fr.norvivan.satan;

import android.content.Context;

/**
 * The app's icon and name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's icon, or a stock play icon when it has none. */
    public static int getFallbackIconId(Context context) {
        int icon = context.getApplicationInfo().icon;
        // An icon id of 0 means the app declares none.
        return icon != 0 ? icon : android.R.drawable.ic_media_play;
    }

    /** The app's label; iconId is the screen's icon and does not change the name. */
    public static String getAppName(Context context, int iconId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
