// Stand-in for Crashlytics: the crash-reporting kit handed to Fabric.with. Crash reporting is a
// remote service not rebuilt here, so the kit does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
