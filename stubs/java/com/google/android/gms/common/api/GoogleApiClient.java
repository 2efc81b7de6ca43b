/*
 * Stand-in for Google Play services' GoogleApiClient (not served here): the app only holds a
 * field of this type.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
