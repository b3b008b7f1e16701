/*
 * Base activity that each screen extends by answering the abstract questions at the bottom.
 * onCreate sets the layout through the subclass's setContentView. When the subclass enables it,
 * onCreate installs the layout's toolbar as the action bar, and it turns on the Up arrow when
 * ParentChecker finds a parent activity. onPostCreate then reports the toolbar colour through
 * onToolbarSwatchReady, which screens override. Selecting Up finishes the screen.
 * onRetainNonConfigurationInstance forwards to a custom hook so screens can keep an object across
 * a configuration change.
 */
package fr.norvivan.satan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, puts the layout's toolbar in place of the
 * action bar, offers Up navigation and hands the toolbar colour to the screen.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Null until onCreate finds R.id.toolbar in a screen that enables the toolbar; setToolbarTitle
     * and onPostCreate test it before use.
     */
    private Toolbar toolbar;

    /** Tells whether a screen has a parent among the app's activities. */
    public static class ParentChecker {
        /**
         * True when a class named in getParentClassNamesArray(), other than the activity itself,
         * is an activity of this app. The style names the screen's look and does not change the
         * answer.
         */
        public boolean check(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            // A screen with no parent list never gets the Up arrow.
            if (names == null) return false;
            String pkg = activity.getPackageName();
            ActivityInfo[] activities;
            try {
                activities = activity.getPackageManager()
                        .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package name counts as having no parent rather than raising an error.
                return false;
            }
            if (activities == null) return false;
            for (String name : names) {
                if (name == null || name.length() == 0) continue;
                // Short names are relative to the package, as in the manifest.
                String full = name.startsWith(".") ? pkg + name : name.indexOf('.') < 0 ? pkg + "." + name : name;
                // Skipping the activity's own class keeps a screen from counting as its own
                // parent.
                if (full.equals(activity.getClass().getName())) continue;
                for (ActivityInfo info : activities) {
                    if (full.equals(info.name)) return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // A colour of -1 is treated as no colour, so the toolbar keeps its look when the
                // theme gives none.
                int barColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                // A background set in the layout wins over the theme colour.
                if (toolbar.getBackground() == null && barColor != -1) {
                    toolbar.setBackgroundColor(barColor);
                }
                setActionBar(toolbar);
            }
        }
        // The action bar is read after setActionBar, so the Up arrow lands on the toolbar when one
        // was installed.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The screens inflate their music controls after super.onCreate, so the toolbar colour is
     * handed over here, once their views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no toolbar both colours passed are -1; the title colour is always -1 here.
        onToolbarSwatchReady(toolbar != null ? ThemeAttributes.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) toolbar.setTitle(titleId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu; the menu is shown. addDefaultItems asks for items
     * of the base class, which has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up closes this screen and returns to whatever lies below it in the back stack,
            // instead of launching the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for an ad load after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and its title colour; -1 means none. */
    protected void onToolbarSwatchReady(int barColor, int titleColor) {
    }

    /** Called when the activity is being recreated for a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Screens supply the retained object through one override; the base hook returns null.
        return onRetainCustomNonConfigurationInstance();
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();
}
