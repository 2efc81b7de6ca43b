/*
 * Stand-in for Fabric (not served here): the base of the kits passed to Fabric.with; does nothing
 * (a crash-reporting service is not rebuilt).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
