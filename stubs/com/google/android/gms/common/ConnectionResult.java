/*
 * Stand-in for Google Play services' ConnectionResult: Play services is a device service that
 * can't run in this host. The stand-in client never fails, so nothing builds one here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
