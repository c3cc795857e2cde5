// Stand-in for Google Play services' location listener (the on-device host is not here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
