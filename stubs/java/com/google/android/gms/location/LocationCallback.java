// Stand-in for Google Play services' LocationCallback (the on-device host is not here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
