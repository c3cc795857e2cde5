// Stand-in for Google Play services' LocationSettingsStates (the on-device host is not here): the
// GPS and network providers of Android's LocationManager, present and enabled or not.
package com.google.android.gms.location;

public class LocationSettingsStates {

    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isLocationPresent() {
        return gpsPresent || networkPresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }
}
