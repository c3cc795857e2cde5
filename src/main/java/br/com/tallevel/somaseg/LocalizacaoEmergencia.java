/*
 * Gets one device location fix and then starts HttpService with an emergency request carrying the
 * ids, token, action and coordinates. The caller constructs it with the four emergency values and
 * a ProgressDialog, then calls inicializaGps, which builds a GoogleApiClient and connects.
 * onConnected checks the location settings; when location is usable, getLastLocation requests
 * updates, and the first result in the LocationCallback stops updates, disconnects and sends the
 * request. Missing permission, unusable GPS or a failed connection send the request straight away
 * with latitude and longitude still at 0.0.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

public class LocalizacaoEmergencia implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Context context;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private Location mLastLocation;
    /**
     * True while updates are requested; inicializaGps reads it so an already connected client does
     * not request updates twice.
     */
    private boolean locationUpdatesOn = false;
    /**
     * Coordinates change only when a fix arrives, so a request sent without one carries 0.0, 0.0.
     */
    private double latitudeAtual = 0.00;
    private double longitudeAtual = 0.00;
    private ProgressDialog progressDialog;

    private String idEmpresa;
    private String idConta;
    private String token;
    private String acao;

    /**
     * dadosEmergencia must hold at least four entries; a shorter array throws
     * ArrayIndexOutOfBoundsException here.
     */
    public LocalizacaoEmergencia(Context ctx, ProgressDialog pd, String[] dadosEmergencia){
        context = ctx;
        progressDialog = pd;

        //idEmpresa, idConta, alarmToken, acao
        idEmpresa = dadosEmergencia[0];
        idConta = dadosEmergencia[1];
        token = dadosEmergencia[2];
        acao = dadosEmergencia[3];
    }

    public void inicializaGps(){
        // The client and request are built once per instance and reused by later calls.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Intervalo para frequencia de atualizacao de localizacao
            mLocationRequest = LocationRequest.create();
            // Asks for an update every 2000 ms and accepts them as often as every 500 ms; because
            // the callback stops after its first result, only the first delivery is used.
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        //cria objeto de callback para receber atualizacao de locais do gps
        createLocationCallback();

        // A new client connects and continues in onConnected; an already connected client without
        // running updates goes straight to getLastLocation, and one with updates running does
        // nothing more.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else if (!locationUpdatesOn) {
            getLastLocation();
        }
    }

    /**
     * Solicita atualizacoes de localizacao pela API do google
     */
    public void getLastLocation() {
        // Either fine or coarse permission is enough; with neither, the emergency is sent at once
        // with the coordinates held so far.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationUpdatesOn = false;
            Toast toast = Toast.makeText(context,"O app não tem permissão para acessar a localização do dispositivo, por isso, a emergência foi enviada sem localização",Toast.LENGTH_LONG);
            toast.show();
            StopLocationUpdates();
            createServiceHttp();
        }else {
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            locationUpdatesOn = true;
            // A null looper makes the callbacks run on the calling thread's looper.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, mLocationCallback, null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The settings are checked against the same request used for updates before any location
        // is asked for.
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // All four states must hold before a fix is requested; if GPS or location is
                // unusable, the emergency goes out without one.
                if(state.isGpsPresent() && state.isGpsUsable() && state.isLocationPresent() && state.isLocationUsable()) {
                    getLastLocation();
                }else if(!state.isGpsUsable() || !state.isLocationUsable()) {
                    Toast toast = Toast.makeText(context,"O GPS está desabilitado, por isso, a emergência foi enviada sem localização",Toast.LENGTH_LONG);
                    toast.show();

                    StopLocationUpdates();
                    createServiceHttp();
                }
            }
        });

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; a suspended connection neither sends the request nor retries here.
        System.out.println("On Connection Suspended");
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println("On Connection Failed");
        // Without a connection the emergency goes out without a location.
        createServiceHttp();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mLastLocation = location;
        // Stores the coordinates without sending anything or stopping updates.
        latitudeAtual = mLastLocation.getLatitude();
        longitudeAtual = mLastLocation.getLongitude();
    }

    private void StopLocationUpdates() {
        // Does nothing when the client was never built; the flag is cleared even on a disconnected
        // client, and updates are removed only while connected.
        if(mGoogleApiClient != null) {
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
                // If getLastLocation returns null the coordinates keep their earlier values, but
                // updates are still stopped and the request still sent, so the first result always
                // ends the cycle.
                mLastLocation = locationResult.getLastLocation();
                if(mLastLocation != null){
                    latitudeAtual = mLastLocation.getLatitude();
                    longitudeAtual = mLastLocation.getLongitude();
                }
                StopLocationUpdates();
                createServiceHttp();
            }
        };
    }

    private void createServiceHttp() {
        // The coordinates go as double extras, both 0.0 when no fix was received.
        Intent mServiceIntent = new Intent(context, HttpService.class);
        mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_EMERGENCIA");
        mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/emergencia");
        mServiceIntent.putExtra("Host", "10.0.0.151");
        mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mServiceIntent.putExtra("idEmpresa", idEmpresa);
        mServiceIntent.putExtra("idConta", idConta);
        mServiceIntent.putExtra("token", token);
        mServiceIntent.putExtra("acao", acao);
        mServiceIntent.putExtra("latitude", latitudeAtual);
        mServiceIntent.putExtra("longitude", longitudeAtual);
        context.startService(mServiceIntent);
    }

}
