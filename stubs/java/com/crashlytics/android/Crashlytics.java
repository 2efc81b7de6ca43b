/*
 * Stand-in for Crashlytics (not served here): a Fabric kit that does nothing (a crash-reporting
 * service is not rebuilt).
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
