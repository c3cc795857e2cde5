/*
 * Runs a safe-entry countdown and lets the user end it with a password, which is sent to the
 * server with the current coordinates. The countdown runs in EntradaSeguraService, started from
 * onCreate with tempoRestante in milliseconds. RECEIVE_TEMPO_ENTRADA_SEGURA broadcasts update the
 * button text or close the screen on FIM, ERRO or MIGRANDO. To end it, PararEntrada stops the
 * service and opens ModalSenha. Confirming sends a broadcast to GetLocationGPSReceiver, and a
 * RECEIVE_GPS_HTTP broadcast tagged with this activity's origin then triggers CriaServiceHttp.
 * HttpService's reply either closes the screen or restarts the countdown.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONObject;

public class EntradaSeguraActivity extends DrawerActivity {
    private String token;
    private String idEmpresa;
    private String idConta;
    private AlertDialog modalSenha;
    private Button buttonCountdown;
    private String password;
    /**
     * The action chosen for ModalSenha, read when the password is confirmed. Only 1 leads
     * anywhere.
     */
    private int acaoModal;
    /**
     * These stay 0 until a RECEIVE_GPS_HTTP broadcast for this screen supplies them.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;
    public HttpReceiver mHttpReceiver;
    private Location mLastLocation;
    private View entradaSeguraProgress;
    /**
     * Remaining time in milliseconds; 180000 is 3 minutes. It is updated from tick broadcasts, so
     * a restart after a failed finish passes the last reported time instead of the full 180000.
     */
    private long tempoRestante = 180000;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_entrada_segura;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerificaArmadoDesarmado();
        buttonCountdown = (Button) findViewById(R.id.button_countdown);
        entradaSeguraProgress = findViewById(R.id.entrada_segura_progress);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        token = getIntent().getStringExtra("token");
        // One receiver covers four actions, and the single unregisterReceiver in onDestroy removes
        // every filter.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
        // The Dexter check is asynchronous, and the countdown starts right away whatever the
        // permission outcome.
        CallPermissionUser();
        IniciarCronometro();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the screen stops the countdown service.
        PararCronometro();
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
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA".equals(action)) {

                // Progress is hidden for every reply before its message is examined.
                showProgress(false);

                String result = intent.getStringExtra("HttpResult");

                // An empty result skips parsing and goes to the same error toast and countdown
                // restart as a parse failure.
                if (!"".equals(result)) {
                    try {
                        JSONObject receivedJsonObject = new JSONObject(result);
                        String httpResult = receivedJsonObject.getString("message");
                        // OK and COACAO_PASSWORD produce the same toast and the same finish, so
                        // the user sees no difference between them.
                        if (httpResult.equals("OK")) {
                            ShowToastMessage("Entrada segura finalizada com sucesso");
                            finish();
                        }
                        else if (httpResult.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Entrada segura finalizada com sucesso");
                            finish();
                        }
                        else if(httpResult.equals("REDIRECT")){
                                // REDIRECT saves the server data from the reply and asks the user
                                // to retry. The screen stays open and the countdown is not
                                // restarted here.
                                Utils.salvarDadosServidor(getApplicationContext(), receivedJsonObject);
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if(httpResult.equals("MIGRANDO")){
                            String motivo;

                            if(receivedJsonObject.has("motivo")){
                                motivo = receivedJsonObject.getString("motivo");
                            }
                            else{
                                motivo = "No momento seu acesso está indisponível";
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }
                        else {
                            ShowToastMessage("Erro ao enviar finalizar entrada segura");
                            IniciarCronometro();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar finalizar entrada segura");
                        System.out.println(ex.getMessage());
                        IniciarCronometro();
                    }
                } else {
                    ShowToastMessage("Erro ao enviar finalizar entrada segura");
                    IniciarCronometro();
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA".equals(action)) {
                // The tempo extra is either the text for the button or one of three codes, and
                // each code closes the screen.
                String tempo = intent.getStringExtra("tempo");
                // Only a broadcast that carries tempoRestante changes the stored remaining time.
                if(intent.hasExtra("tempoRestante")){
                    tempoRestante = intent.getLongExtra("tempoRestante", 180000);
                }
                if(tempo.equals("FIM")){
                    ShowToastMessage("Entrada segura finalizada com sucesso");
                    finish();
                }
                else if(tempo.equals("ERRO")){
                    ShowToastMessage("Erro ao enviar finalizar entrada segura");
                    finish();
                }
                else if(tempo.equals("MIGRANDO")){
                    ShowToastMessage("No momento, o seu acesso está indisponível");
                    finish();
                }
                else{
                    buttonCountdown.setText(tempo);
                }
            }
            else if("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                // Location replies from other screens are ignored by the origin check. Missing
                // coordinate extras default to 0.
                if(intent.hasExtra("origem")) {
                    if (intent.getStringExtra("origem").equals("EntradaSeguraActivity")) {
                        latitudeAtual = intent.getDoubleExtra("latitude", 0);
                        longitudeAtual = intent.getDoubleExtra("longitude", 0);
                        CriaServiceHttp(1);
                    }
                }
            }
        }
    }

    /**
     * Dexter asks for fine location only. Granting does nothing further. A permanent denial shows
     * a toast and calls openSettings. The rationale callback continues the request without a
     * dialog of its own.
     */
    public void CallPermissionUser() {
        Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) { }
            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if(response.isPermanentlyDenied()) {
                    ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                    openSettings();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) { token.continuePermissionRequest();
            }

        }).check();
    }

    /**
     * The countdown button is hidden while the finish request is pending.
     */
    private void showProgress(final boolean show) {
        entradaSeguraProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        buttonCountdown.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the service only when none is listed as running, so a second call does not start a
     * second countdown. From Android O on it has to be a foreground service start.
     */
    private void IniciarCronometro(){
        if(!isMyServiceRunning(EntradaSeguraService.class)) {
            Intent mServiceIntent = new Intent(getApplicationContext(), EntradaSeguraService.class);
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("tempoRestante", tempoRestante);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(mServiceIntent);
            } else {
                getApplicationContext().startService(mServiceIntent);
            }
        }
    }

    private void PararCronometro(){
        if(isMyServiceRunning(EntradaSeguraService.class)) {
            Intent mServiceIntent = new Intent(getApplicationContext(), EntradaSeguraService.class);
            getApplicationContext().stopService(mServiceIntent);
        }
    }

    /**
     * Matches by fully qualified class name against the running services the ActivityManager
     * reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored once the button reads 00:00. Otherwise the countdown stops while the password dialog
     * is open, and Cancelar restarts it.
     */
    public void PararEntrada(View v){
        if(!buttonCountdown.getText().equals("00:00")){
            PararCronometro();
            ModalSenha(1);
        }
    }

    /**
     * A new dialog view is inflated on each call. acaoModal is stored so the click handler, which
     * runs later, knows what to do.
     */
    protected void ModalSenha(int acao){
        acaoModal = acao;
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.modal_senha, null);

        view.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The EditText is looked up from the root of the clicked view, which sits inside
                // the dialog's inflated layout.
                View view = v.getRootView();
                EditText modal_senha = (EditText) view.findViewById(R.id.senha_modal);

                boolean cancel = false;
                View focusView = null;
                // Only emptiness and a minimum length are checked. For example, "123" is rejected
                // as too short and "12345" is accepted.
                if (TextUtils.isEmpty(modal_senha.getText().toString())) {
                    modal_senha.setError("Este campo é obrigatório");
                    focusView = modal_senha;
                    cancel = true;
                }
                else if(modal_senha.getText().toString().length() < 4){
                    modal_senha.setError("A senha deve conter 4 dígitos");
                    focusView = modal_senha;
                    cancel = true;
                }

                if(cancel){
                    focusView.requestFocus();
                }
                else{
                    // The dialog is dismissed and the password stored before AcaoModal starts the
                    // location step that ends in CriaServiceHttp.
                    modalSenha.dismiss();
                    password = modal_senha.getText().toString();
                    AcaoModal(acaoModal);
                }
            }
        });

        view.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling restarts the countdown from the stored tempoRestante.
                modalSenha.dismiss();
                IniciarCronometro();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Finalizar entrada segura");
        builder.setView(view);

        modalSenha = builder.create();
        modalSenha.show();
    }
    private void AcaoModal(int acao){
        if(acao == 1){
            getLocalizacaoAtual();
        }
    }

    /**
     * An explicit broadcast to GetLocationGPSReceiver tagged with this screen's origin. The
     * coordinates come back through HttpReceiver's RECEIVE_GPS_HTTP branch, which matches that
     * tag.
     */
    protected void getLocalizacaoAtual(){
        Intent mServiceIntent = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        mServiceIntent.putExtra("origem","EntradaSeguraActivity");
        getApplicationContext().sendBroadcast(mServiceIntent);
    }

    /**
     * Only acao 1 sends anything. The password and coordinates stored earlier go with action
     * SEGURO, and the reply arrives as RECEIVE_HTTP_ENTRADA_SEGURA.
     */
    private void CriaServiceHttp(int acao){
        if(acao == 1){
            if(isOnline()) {

                showProgress(true);
                Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
                mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_SEGURA");
                mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/entradaSegura");
                mServiceIntent.putExtra("Host", "10.0.0.151");
                mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceIntent.putExtra("idEmpresa", idEmpresa);
                mServiceIntent.putExtra("idConta", idConta);
                mServiceIntent.putExtra("token", token);

                mServiceIntent.putExtra("senha", password);
                mServiceIntent.putExtra("latitude", latitudeAtual);
                mServiceIntent.putExtra("longitude", longitudeAtual);
                mServiceIntent.putExtra("acao", "SEGURO");
                getApplicationContext().startService(mServiceIntent);
            }
            else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }
}
