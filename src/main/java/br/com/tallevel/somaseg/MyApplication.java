package br.com.tallevel.somaseg;

import android.app.Application;

/**
 * Registers MyLifecycleHandler for every activity of the app.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
