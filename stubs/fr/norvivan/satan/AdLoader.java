/*
 * Stand-in for the ad network's loader: the ad network is not rebuilt here, so no ad is loaded;
 * loadInto only hides the ad container and refresh does nothing.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
