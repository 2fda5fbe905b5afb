/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), a crash-reporting service
 * that can't be had here: it logs an uncaught exception and hands it on to the previous handler.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Crashlytics", "crash in " + t.getName(), e);
                if (previous != null)
                    previous.uncaughtException(t, e);
            }
        });
    }
}
