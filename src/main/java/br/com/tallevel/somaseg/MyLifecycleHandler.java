/*
 * Counts started activities: onActivityStarted adds one and onActivityStopped takes one away.
 * isApplicationInForeground reads the count statically through the last instance created.
 */
package br.com.tallevel.somaseg;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so PushReceiver can tell whether a push arrives while a
 * screen is in front. Registered by MyApplication.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until an instance is constructed, which makes isApplicationInForeground return false.
     */
    private static MyLifecycleHandler atual;
    private int iniciadas;

    public MyLifecycleHandler() {
        atual = this;
    }

    public static boolean isApplicationInForeground() {
        // True while an activity sits between onStart and onStop; going from screen A to screen B
        // counts 1, then 2 when B starts, then 1 when A stops.
        return atual != null && atual.iniciadas > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        iniciadas++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        iniciadas--;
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
