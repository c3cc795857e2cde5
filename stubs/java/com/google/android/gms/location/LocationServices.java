// Stand-in for Google Play services' LocationServices (the on-device host is not here): positions
// and settings come from Android's own LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {

    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static final String[] PROVEDORES = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {

        // Its calls need a connected client, as in Play services.
        private static void conectado(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        // The newest last known position of the two providers, or null.
        public Location getLastLocation(GoogleApiClient client) {
            conectado(client);
            Location ultima = null;
            for (String provedor : PROVEDORES) {
                try {
                    Location location = locationManager(client).getLastKnownLocation(provedor);
                    if (location != null && (ultima == null || location.getTime() > ultima.getTime())) {
                        ultima = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider missing, or not allowed with the permission held
                }
            }
            return ultima;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            pede(client, request, listener, location -> listener.onLocationChanged(location), null);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationCallback callback, Looper looper) {
            pede(client, request, callback, location -> callback.onLocationResult(new LocationResult(location)), looper);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            remove(client, listener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
            remove(client, callback);
        }

        private void remove(GoogleApiClient client, Object chave) {
            conectado(client);
            android.location.LocationListener ouvinte = client.locationUpdates.remove(chave);
            if (ouvinte != null) {
                locationManager(client).removeUpdates(ouvinte);
            }
        }

        /**
         * Both providers deliver to the same listener, so GPS and network fixes arrive
         * interleaved, unlike the single fused stream that Play services delivers.
         */
        private void pede(GoogleApiClient client, LocationRequest request, Object chave, android.location.LocationListener ouvinte, Looper looper) {
            conectado(client);
            LocationManager locationManager = locationManager(client);
            android.location.LocationListener anterior = client.locationUpdates.put(chave, ouvinte);
            if (anterior != null) {
                locationManager.removeUpdates(anterior);
            }
            for (String provedor : PROVEDORES) {
                try {
                    locationManager.requestLocationUpdates(provedor, request.interval, 0f, ouvinte,
                            looper != null ? looper : Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider missing, or not allowed with the permission held
                }
            }
        }
    }

    public static class SettingsApi {

        // SUCCESS when the GPS or the network provider is enabled, otherwise RESOLUTION_REQUIRED.
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager locationManager = locationManager(client);
            LocationSettingsStates states = new LocationSettingsStates(
                    locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER),
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                    locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER),
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            Status status = new Status(states.isLocationUsable() ? Status.SUCCESS : Status.RESOLUTION_REQUIRED);
            return new PendingResult<>(new LocationSettingsResult(status, states));
        }
    }
}
