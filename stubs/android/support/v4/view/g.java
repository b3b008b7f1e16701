/*
 * Stand-in for the support library's obfuscated menu-item helper android.support.v4.view.g:
 * b(item) shows an indeterminate progress spinner as the item's action view, a(item) removes it.
 * The served support library has no such one-letter members, so this stays a stand-in.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class g {

    public static void b(MenuItem item) {
        // A MenuItem gives no Context: a framework layout inflated by the item yields the menu's one.
        item.setActionView(android.R.layout.simple_list_item_1);
        View view = item.getActionView();
        if (view != null) {
            ProgressBar progress = new ProgressBar(view.getContext());
            progress.setIndeterminate(true);
            item.setActionView(progress);
        }
    }

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
