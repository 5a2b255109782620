// Stand-in for Fabric: Fabric.with starts the given kits. The only kit (Crashlytics) reports to a
// remote service not rebuilt here, so with() returns without effect.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
