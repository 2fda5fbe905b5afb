/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric), a crash-reporting service that can't be
 * had here: with() starts each kit once per process.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<Kit>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                singleton.kits.add(kit);
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
