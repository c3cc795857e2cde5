// Stand-in for Google Play services' ConnectionResult (the on-device host is not here): the
// stand-in client never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
