/*
 * Tells whether any activity of the app is started by counting onStart and onStop callbacks. It
 * sees nothing until it is passed to Application.registerActivityLifecycleCallbacks.
 */
package kr.pelvara.common.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities: the app is in the foreground while at least one is started.
 */
public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Going from activity A to B, B starts before A stops, so the count runs 1, 2, 1 and never
        // touches zero.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Floor at zero: a stop whose start came before registration cannot drive the count
        // negative.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
