/*
 * Abstract base activity for the app's screens. onCreate calls super, then the subclass's
 * setContentView() hook, then either hides the support action bar or shows it with Up enabled as
 * isParentReachable() decides. Subclasses also supply analytics names, parent class names, and
 * window and toolbar colour handling through abstract methods.
 */
package com.mivorio.dev230101.app214458;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout through the setContentView() hook and
 * shows the action bar, with Up only when a parent screen is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent, named in its manifest entry, is one of its parent
     * classes.
     */
    static class NavigationHelper {
        boolean isParentReachable(Activity activity, String style) {
            final String parent = NavUtils.getParentActivityName(activity);
            // Without a manifest parent, or for an activity outside this hierarchy, the answer is
            // false.
            if (parent != null && activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    // Names are relative to the application package: with package p, a name "X"
                    // matches only a parent declared as "p.X", so a fully qualified name in the
                    // array never matches.
                    if (parent.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        // Null when the theme provides no action bar; the bar is then left alone.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends the options menu that a subclass has inflated; the menu shows when it has items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        return showEmpty || menu.hasVisibleItems();
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        // By default the bar is hidden; a subclass returns true to keep it.
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract void onToolbarSwatchReady(int color, int textColor);
}
