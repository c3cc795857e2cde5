/*
 * Sends the device's current location for a panic message to a server whenever this broadcast
 * arrives. onReceive keeps the broadcast open with goAsync and builds a Play Services location
 * client; once it connects, the location settings are checked, a high-accuracy update request is
 * made, and the first result is passed to CriaServiceHttp. CriaServiceHttp starts HttpServiceAsync
 * with the ids from the intent and the stored coordinates, then finishes the pending broadcast. If
 * the permission is missing, GPS is off or the connection fails, the update goes out at once with
 * whatever coordinates are stored.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

public class EntradaSeguraReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener  {

    /**
     * Built once per receiver instance by inicializaGps and shared by the settings check, the
     * update request and StopLocationUpdates.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Context context;
    private String idEmpresa;
    private String idMessagePanico;

    private Location mLastLocation;
    /**
     * Both stay 0 until a fix arrives, so an update sent without a fix carries latitude 0 and
     * longitude 0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private LocationCallback mLocationCallback;

    /**
     * True only while an update request is outstanding; inicializaGps checks it so a connected
     * client does not request updates twice.
     */
    private boolean locationUpdatesOn = false;
    // Keeps the broadcast, and so the process, alive until CriaServiceHttp has handed the update on.
    private BroadcastReceiver.PendingResult broadcastPendente;

    /**
     * The extras are stored in fields because the send happens later, from a Play Services
     * callback, not from this call.
     */
    public void onReceive(Context context, Intent intent) {
        idEmpresa = intent.getStringExtra("idEmpresa");
        idMessagePanico = intent.getStringExtra("idMessagePanico");
        this.context = context;
        // Must run before inicializaGps, since every path that ends in CriaServiceHttp calls
        // finish on this result.
        broadcastPendente = goAsync();
        inicializaGps();
    }

    /**
     * Returns false when there is no active network, and also when one exists but is not yet
     * connected.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public void inicializaGps(){
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Asks for high-accuracy fixes every 2000 ms and accepts them as often as every 500
            // ms; only the first result is used, because the callback stops updates after it.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(2000); // Update location every 2 seconds
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        // A fresh callback is made on every call, so the object later passed to
        // removeLocationUpdates is the one that was registered.
        createLocationCallback();
        // A client that is not connected is connected here, and onConnected continues the flow; a
        // client that is already connected goes straight to the update request.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            if (!locationUpdatesOn) {
                getLastLocation();
            }
        }
    }

    public void getLastLocation() {
        // Fails only when both fine and coarse permission are denied; either one alone lets the
        // request proceed.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationUpdatesOn = false;
            Toast.makeText(context, "O app não tem permissão para acessar a localização do dispositivo", Toast.LENGTH_LONG).show();
            // Disconnects the client before sending, so no connection is left open once the
            // broadcast finishes.
            StopLocationUpdates();
            CriaServiceHttp();
        } else {
            locationUpdatesOn = true;
            // With a null Looper, results are delivered on the calling thread's looper, here the
            // thread running this callback chain.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationCallback, null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                result.getStatus();
                final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
                // Updates are requested only when GPS and location are both present and usable.
                if (locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable() && locationSettingsStates.isLocationPresent()
                        && locationSettingsStates.isLocationUsable()) {
                    //GPS is on and enabled, get location...
                    getLastLocation();
                } else if (!locationSettingsStates.isGpsUsable() || !locationSettingsStates.isLocationUsable()) {
                    //GPS is disabled: warn the user and send without a location
                    Toast.makeText(context, "O GPS está desabilitado!", Toast.LENGTH_LONG).show();
                    // GPS or location is unusable, so the update is sent with the stored
                    // coordinates, which are 0 and 0 if no fix has arrived.
                    StopLocationUpdates();
                    CriaServiceHttp();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; nothing is sent and the pending broadcast stays open.
        System.out.println("On Connection Suspended");

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println("On Connection Failed");
        // Without a connection the update goes out with the stored coordinates.
        CriaServiceHttp();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the coordinates; nothing is sent from this method.
        mLastLocation = location;
        latitude = location.getLatitude();
        longitude = mLastLocation.getLongitude();
    }

    /**
     * Clears the flag even when the client is not connected, and disconnects it only when it is
     * connected, so repeated calls are harmless.
     */
    private void StopLocationUpdates() {
        if (mGoogleApiClient != null) {
            locationUpdatesOn = false;
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
                mGoogleApiClient.disconnect();
            }
        }
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation may be null, in which case the stored coordinates are kept and
                // are what gets sent.
                mLastLocation = locationResult.getLastLocation();
                if (mLastLocation != null) {
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                }
                StopLocationUpdates();
                CriaServiceHttp();
            }
        };
    }

    private void CriaServiceHttp() {
        if (isOnline(context)) {
            Intent httpIntent = new Intent(context, HttpServiceAsync.class);
            httpIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            httpIntent.putExtra("Url", "https://mobile.portal-cliente.example/mobile/atualizaLocalizacaoPanico");
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresa);
            httpIntent.putExtra("latitude", latitude);
            httpIntent.putExtra("longitude", longitude);
            httpIntent.putExtra("idMessagePanico", idMessagePanico);
            httpIntent.putExtra("background", "RUN_BACKGROUND");

            // Called again here because the permission-denied and connection-failed paths reach
            // this method without having stopped updates.
            StopLocationUpdates();

            // On Android O and later a background app must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(httpIntent);
            } else {
                context.startService(httpIntent);
            }
        } else {
            System.out.println("Sem internet disponível no momento - GetLocationGPSReceiver");
        }
        // Runs whether or not the device is online, so when offline the broadcast ends with
        // nothing sent. Setting the field to null keeps a second call from finishing the result
        // twice.
        if (broadcastPendente != null) {
            broadcastPendente.finish();
            broadcastPendente = null;
        }
    }
}
