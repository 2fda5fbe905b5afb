/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric), a crash-reporting service that can't be
 * had here: a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected void onStart(Context context) {
    }
}
