/*
 * Gives a screen its title: the label of the activity whose class name is at the given index of
 * the activity_000_classes array. When the index is out of range or no such activity is
 * registered, it uses the application's label instead.
 */
package com.mivorio.dev230101.app214458;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes, or the app's label when
     * there is none.
     */
    static String getTitle(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < names.length) {
            try {
                // Entries in the array are relative to the package, so the package name and a dot
                // are put in front before the activity is looked up.
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + names[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
