/*
 * Handles one position request per broadcast. onReceive checks permission, builds a high-accuracy
 * request, arms the timeout and connects a GoogleApiClient. onConnected checks the location
 * settings, then uses the last known fix or requests updates. Every outcome ends in responde: a
 * fix, the timeout, unusable settings, or a suspended or failed connection. Because responde nulls
 * resposta, only the first outcome sends anything.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Gets one position for the screen or service named in "origem" and answers exactly once with the
 * local broadcast RECEIVE_GPS_HTTP, carrying "origem" and the latitude and longitude, 0/0 when
 * there is no permission, the location is off or no fix comes within 10 s.
 */
public class GetLocationGPSReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Application context kept from onReceive for the client and for the answer broadcast.
     */
    private Context context;
    /**
     * Non-null from onReceive until responde sends it; null afterwards marks the request as
     * answered.
     */
    private Intent resposta;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Bound to the main looper, the same looper the location updates are delivered on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable semPosicao = new Runnable() {
        public void run() {
            responde(null);
        }
    };
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Any update answers with its newest fix; responde then removes this callback, so at
            // most one update is used.
            responde(locationResult.getLastLocation());
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context passed to a receiver is only meant for the duration of onReceive, so the
        // application context is kept for the callbacks that come later.
        this.context = context.getApplicationContext();
        resposta = new Intent("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
        // Copied so the answer tells whose request it was; null when the sender gave no origem.
        resposta.putExtra("origem", intent.getStringExtra("origem"));

        // Either fine or coarse permission is enough; with neither, the answer goes out at once
        // with 0/0 and no client is built.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            responde(null);
            return;
        }

        mLocationRequest = LocationRequest.create();
        // The 2000 ms interval only matters on the updates path, and there the first update
        // already ends the request.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Armed before connect, so it also covers a connection that never completes; after 10000
        // ms semPosicao answers with no fix.
        handler.postDelayed(semPosicao, 10000);
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).build();
        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, request);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // Already answered, and disconnected, by the 10 s limit.
                if (resposta == null)
                    return;
                if (!result.getLocationSettingsStates().isLocationUsable()) {
                    responde(null);
                    return;
                }
                // When a last known fix exists it is sent at once; fresh updates are requested
                // only when there is none.
                Location ultima = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (ultima != null) {
                    responde(ultima);
                } else {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationCallback, Looper.getMainLooper());
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Ends the request with no fix; after an earlier answer responde does nothing.
        responde(null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Ends the request with no fix; after an earlier answer responde does nothing.
        responde(null);
    }

    private void responde(Location location) {
        if (resposta == null)
            return;
        // Cancels the pending timeout so it cannot fire after this answer.
        handler.removeCallbacks(semPosicao);
        // The client is null when the answer comes from the permission check, and it is not
        // connected after a failed connection; in both cases there is nothing to remove or
        // disconnect.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
            mGoogleApiClient.disconnect();
        }
        // With no fix both extras are 0d.
        resposta.putExtra("latitude", location != null ? location.getLatitude() : 0d);
        resposta.putExtra("longitude", location != null ? location.getLongitude() : 0d);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resposta);
        // Cleared only after sending, so every later callback or timeout stops at the check at the
        // top.
        resposta = null;
    }
}
