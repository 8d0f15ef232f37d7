package com.taldenix.ikonsongs2018;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the screen at the index, or the app's label when the index is not in the list.
     */
    static String getTitle(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classNames.length)) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
