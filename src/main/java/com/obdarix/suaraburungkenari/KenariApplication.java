package com.obdarix.suaraburungkenari;

import android.app.Application;

/**
 * Gives NetworkUtil, whose callers pass no Context, the application.
 */
public class KenariApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = this;
    }
}
