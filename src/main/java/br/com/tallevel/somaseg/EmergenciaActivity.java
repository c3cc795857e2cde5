/*
 * Sends an emergency alert of one of three kinds to the server, along with the device's latest
 * known coordinates. onCreate reads the account ids and token from the launching intent, registers
 * a local broadcast receiver and starts the permission flow. Once location permission is held,
 * InicializaGps connects a Play services client, onConnected checks the location settings, and
 * StartLocationUpdates subscribes this activity to fused updates that keep latitudeAtual and
 * longitudeAtual current. Each emergency button calls CriaServiceHttp, which shows progress and
 * hands the request to HttpService; the reply broadcast hides the progress again. onDestroy stops
 * updates, disconnects the client and unregisters the receiver.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

/**
 * The activity is its own connection callback, failure listener and location listener, so the
 * client built in InicializaGps reports straight back to this instance.
 */
public class EmergenciaActivity extends DrawerActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    private String token;
    private String idConta;
    private String idEmpresa;
    /**
     * Stays null until onCreate registers it and is set back to null after a successful
     * unregister, so neither registration nor unregistration runs twice.
     */
    public HttpReceiver mHttpReceiver;
    private View emergenciaProgress;
    private View emergenciaForm;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    /**
     * True only after requestLocationUpdates has been called. InicializaGps reads it so that a
     * client that is already connected is not subscribed twice; it is reset when permission is
     * missing and in StopLocationUpdates.
     */
    private boolean locationUpdatesOn = false;
    /**
     * Built in the same block as the client, so it already exists when onConnected passes it to
     * the settings check.
     */
    LocationRequest mLocationRequest;
    /**
     * Both coordinates start at 0 and are sent as 0 when there is no fix or no permission.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerificaArmadoDesarmado();
        emergenciaProgress = findViewById(R.id.emergencia_progress);
        emergenciaForm = findViewById(R.id.emergencia_form);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        token = getIntent().getStringExtra("token");
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // One receiver is registered under two filters. The single unregisterReceiver call in
            // onDestroy removes it from both.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_EMERGENCIA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
        // Runs last, after the views and extras are set. GPS starts here only if a location
        // permission is already granted; otherwise it starts from onRequestPermissionsResult.
        CallPermissionUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_emergencia;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StopLocationUpdates();
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch(IllegalStateException ex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }

        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver(){

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
                return;
            }
            // RECEIVE_HTTP_EMERGENCIA: the result's toast comes from MainActivity's receiver,
            // which gets the same reply; this screen ends its progress.
            showProgress(false);
        }
    }

    /**
     * Progress and form are shown one at a time, so the buttons are hidden while a request is
     * pending.
     */
    private void showProgress(final boolean show) {
        emergenciaProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        emergenciaForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps acao to the "acao" extra: 1 is MEDICA, 2 is VEICULAR and 3 is OUTROS. Any other value
     * sends the request with no "acao" extra.
     */
    private void CriaServiceHttp(int acao){
        if(isOnline()) {
            showProgress(true);
            // With neither fine nor coarse permission, the coordinates are reset to 0 rather than
            // sending values stored earlier.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                latitudeAtual = 0;
                longitudeAtual = 0;
            } else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // A fresh fix from the fused provider wins; a null result, or a client not yet
                // connected, keeps the values last stored by onLocationChanged, which start at 0.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    latitudeAtual = mLastLocation.getLatitude();
                    longitudeAtual = mLastLocation.getLongitude();
                }
            }

            // The reply to SEND_HTTP_EMERGENCIA comes back to HttpReceiver as
            // RECEIVE_HTTP_EMERGENCIA.
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_EMERGENCIA");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/emergencia");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("latitude", latitudeAtual);
            mServiceIntent.putExtra("longitude", longitudeAtual);
            if(acao == 1){
                mServiceIntent.putExtra("acao", "MEDICA");
            }
            else if(acao == 2){
                mServiceIntent.putExtra("acao", "VEICULAR");
            }
            else if(acao == 3){
                mServiceIntent.putExtra("acao", "OUTROS");
            }
            getApplicationContext().startService(mServiceIntent);
        }
        else {
            // When offline, no progress is shown and no request is made.
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Button handlers differ only in the acao code passed: vehicle is 2, medical is 1 and other is
     * 3.
     */
    public void EmergenciaVeicular(View v){
        CriaServiceHttp(2);
    }

    public void EmergenciaMedica(View v){
        CriaServiceHttp(1);
    }

    public void EmergenciaOutros(View v){
        CriaServiceHttp(3);
    }

    /**
     * The client and request are created once and reused. If the client is not connected,
     * connect() leads to onConnected, which checks settings and then starts updates. If it is
     * already connected, updates start directly unless locationUpdatesOn says they are running.
     * Example: permission is granted in the system dialog, onRequestPermissionsResult calls this,
     * connect runs, then onConnected runs, then StartLocationUpdates.
     */
    private void InicializaGps(){
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mLocationRequest = new LocationRequest();
            // Updates are asked for every 2000 ms, are accepted as often as every 500 ms, and use
            // high accuracy.
            mLocationRequest.setInterval(2* 1000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        if(!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
        else{
            if(!locationUpdatesOn){
                StartLocationUpdates();
            }
        }
    }

    /**
     * Permission is checked again because this is also reached from the asynchronous settings
     * callback. If neither permission is held, the flag stays false and the permission flow
     * restarts.
     */
    private void StartLocationUpdates(){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationUpdatesOn = false;
            CallPermissionUser();
            return;
        }
        locationUpdatesOn = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // GPS_PERMISSION is the code passed in AskPermissionUser. Only fine location is requested,
            // so only the first result is checked.
            case Constants.GPS_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    InicializaGps();
                } else {
                    ShowToastMessage("Permissão para acessar a localização do dispositivo foi negada");
                }
            }
            break;
        }
    }

    /**
     * Has three outcomes. If fine or coarse permission is already held, mtemPermissao stays true
     * and GPS starts. If a rationale is due, a dialog is shown: OK asks for permission and Fechar
     * closes this screen. Otherwise permission is requested directly. In both asking paths GPS is
     * left to onRequestPermissionsResult.
     */
    private void CallPermissionUser() {
        boolean mtemPermissao = true;
        boolean permissaoLocation = (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean permissaoCoarseLocation = (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if(!permissaoLocation && !permissaoCoarseLocation){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final String mensagem = "Este app necessita acessar a sua localização para enviar a mesma junto ao alarme de Pânico";

                builder.setTitle("Permissão");
                builder.setMessage(mensagem);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int arg1) {

                        // modalMensagem is assigned below, before show(), so it is set by the time
                        // a button is tapped.
                        modalMensagem.dismiss();
                        AskPermissionUser();

                    }

                });

                builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        finish();
                    }
                });

                modalMensagem = builder.create();
                modalMensagem.show();
                mtemPermissao = false;
            }
            else{
                AskPermissionUser();

                mtemPermissao = false;

            }
        }
        if(mtemPermissao){
            InicializaGps();
        }
    }

    private void AskPermissionUser(){
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.GPS_PERMISSION);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The settings check runs asynchronously, and updates start only from its callback.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                // Updates start only when all four states are true. Example: GPS absent but
                // usable, with location present and usable, matches neither branch, so there are
                // no updates and no toast.
                if(states.isGpsPresent() && states.isGpsUsable() && states.isLocationPresent() && states.isLocationUsable()) {
                    StartLocationUpdates();
                }
                else if(!states.isGpsUsable() || !states.isLocationUsable()){
                    Toast toast = Toast.makeText(getApplicationContext(), "O GPS está desabilitado, por favor habilite o mesmo", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /**
     * Suspension and failure are only logged; the client is not reconnected here.
     */
    @Override
    public void onConnectionSuspended(int cause) {

        System.out.println("On Connection Suspended");

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        System.out.println("On Connection Failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the coordinates on every fix. CriaServiceHttp may replace them again with
        // getLastLocation when it sends.
        mLastLocation = location;
        latitudeAtual = mLastLocation.getLatitude();
        longitudeAtual = mLastLocation.getLongitude();

    }

    /**
     * Updates are removed before disconnecting, when the client is connected. Resetting
     * locationUpdatesOn lets InicializaGps start them again.
     */
    private void StopLocationUpdates() {
        // Does nothing when GPS was never initialised, for example when permission was never
        // granted.
        if (mGoogleApiClient != null) {
            locationUpdatesOn = false;
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
    }
}
