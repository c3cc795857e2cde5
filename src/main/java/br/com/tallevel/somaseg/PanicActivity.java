/*
 * Sends a panic alarm when the button is pressed and shows the server's answer. SendMessage hides
 * the button and asks GetLocationGPSReceiver for a position tagged "PanicActivity".
 * HttpGpsReceiver turns that position and the ids from the launching intent into a request to
 * HttpService, then reads the JSON reply that comes back under RECEIVE_HTTP. On an OK reply that
 * carries idMessage, the id is stored under the key idMessagePanico and PanicoService is started.
 * That service keeps reporting the position afterwards. The screen closes only after a successful
 * send.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicActivity extends DrawerActivity {
    /**
     * showProgress keeps exactly one of the button and the progress view visible, so these two
     * fields must be set before any send starts.
     */
    private View mProgressView;
    private View mButtonView;
    // Armazena o ID da empresa para o envio do painico
    private String idEmpresa;
    /**
     * Read from the launching intent together with idEmpresa, and null when that extra is absent;
     * it is passed on unchanged in the panic request.
     */
    private String idConta;

    /**
     * One receiver instance serves both local actions and tells them apart in onReceive; it is
     * null again after onDestroy unregisters it.
     */
    public HttpGpsReceiver mHttpGpsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressView = findViewById(R.id.panic_progress);
        mButtonView = findViewById(R.id.panic_button);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");


        if (mHttpGpsReceiver == null){
            mHttpGpsReceiver = new HttpGpsReceiver();
            // Both filters go to the same receiver, so location results and HTTP replies reach the
            // same switch; registration happens before any send, so no reply is lost.
            IntentFilter mFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpGpsReceiver, mFilter);

            mFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpGpsReceiver, mFilter);
        }

        // Location permission is requested on every creation, but the result is not awaited, and
        // the button works whether or not it was granted.
        CallPermissionUser();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpGpsReceiver != null){
            try {
                // A single unregister removes the receiver from both actions it was registered
                // for.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpGpsReceiver);
                mHttpGpsReceiver = null;
            } catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

    }


    /**
     * Granted needs no action; a plain denial is also ignored and is asked again on the next
     * creation; only a permanent denial sends the user to settings. The rationale callback
     * continues at once, so the system dialog appears without an explanation screen.
     */
    public void CallPermissionUser(){
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {}
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                            openSettings();
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                    {token.continuePermissionRequest();}}).check();
    }



    /**
     * Mostra (ou oculta) a interface de carregamento.
     */
    private void showProgress(final boolean show) {
        // With show true the button is GONE, so it cannot be pressed again while a send is in
        // progress.
        mButtonView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void SendMessage(View v){
        // The progress view stays up until the receiver hides it, either on the offline branch or
        // when any HttpResult reply arrives.
        showProgress(true);

        // Chama o receiver para pegar a localização GPS
        Intent gpsReceiver = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        // The tag lets the receiver below act only on location results meant for this screen,
        // because PanicoService asks for locations under the same action with its own tag.
        gpsReceiver.putExtra("origem", "PanicActivity");
        // This is a global broadcast to an explicit component, while the results are handled
        // through LocalBroadcastManager.
        getApplicationContext().sendBroadcast(gpsReceiver);
    }

    /*
     * Função que verifica se um service está rodando
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Running services are matched by fully qualified class name, so an already running
        // PanicoService is not started a second time.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The id is stored under the key that PanicoService reads before each location update. A
     * storage failure only shows a toast, and the send is still reported as a success.
     */
    protected void inserirInfoPanico(String idMessagePanico) {
        try {
            appPreferences.put("idMessagePanico", idMessagePanico);
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao inserir as informações - PanicActivity");
        }
    }



    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_panic;
    }




    private class HttpGpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP":

                    // There are three cases. With origem "PanicActivity", a fresh request is built
                    // from this activity's ids. With any other origem, nothing happens. With no
                    // origem, the incoming extras are relayed to HttpService.
                    if(intent.hasExtra("origem")) {
                        String origem = intent.getStringExtra("origem");
                        if (origem.equals("PanicActivity")) {

                            if(isOnline()){

                                // A missing coordinate becomes 0, so a request can carry 0,0.
                                double latitude = intent.getDoubleExtra("latitude", 0);
                                double longitude = intent.getDoubleExtra("longitude", 0);

                                // Chama o Service responsavel pelo acesso http
                                Intent httpService = new Intent(getApplicationContext(), HttpService.class);
                                httpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP");
                                httpService.putExtra("Url", "https://mobile.portal.example/mobile/geraAlarmePanic");
                                httpService.putExtra("Host", "10.0.0.151");
                                httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                                httpService.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
                                httpService.putExtra("idEmpresa", idEmpresa);
                                httpService.putExtra("idConta", idConta);
                                // This path always sends idPainel as an empty string.
                                httpService.putExtra("idPainel", "");
                                httpService.putExtra("latitude",latitude);
                                httpService.putExtra("longitude",longitude);
                                // token is not set anywhere in this class; it is whatever the
                                // enclosing activity holds at this point.
                                httpService.putExtra("token", token);
                                getApplicationContext().startService(httpService);

                            } else {
                                showProgress(false);
                                ShowToastMessage("Não há conexão com a internet disponível no momento");
                            }


                        }
                    } else {
                        // Chama o Service responsavel pelo acesso http com os dados recebidos
                        if(isOnline()) {
                            Intent httpService = new Intent(getApplicationContext(), HttpService.class);
                            httpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP");
                            httpService.putExtra("Url", intent.getStringExtra("Url"));
                            httpService.putExtra("Host", intent.getStringExtra("Host"));
                            httpService.putExtra("DbUsername", intent.getStringExtra("DbUsername"));
                            httpService.putExtra("DbPassword", intent.getStringExtra("DbPassword"));
                            httpService.putExtra("idEmpresa", intent.getStringExtra("idEmpresa"));
                            httpService.putExtra("idConta",intent.getStringExtra("idConta"));
                            httpService.putExtra("idPainel", intent.getStringExtra("idPainel"));
                            httpService.putExtra("latitude",intent.getDoubleExtra("latitude", 0));
                            httpService.putExtra("longitude",intent.getDoubleExtra("longitude", 0));
                            httpService.putExtra("token", intent.getStringExtra("token"));
                            getApplicationContext().startService(httpService);
                        } else {
                            showProgress(false);
                            ShowToastMessage("Não há conexão com a internet disponível no momento");
                        }
                    }
                    break;
                case "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP":
                    // pega a resposta do HttpService
                    String httpResult = intent.getStringExtra("HttpResult");
                    showProgress(false);
                    // An empty HttpResult is treated as a failed send.
                    if("".equals(httpResult)) {
                        ShowToastMessage("Não foi possível enviar o alarme");
                    } else {

                        /*
                         * Transforma o retorno do HttpService em um objeto JSON
                         * para pegar os elemetos na resposta
                         */

                        JSONObject jsonResponse;
                        try {
                            jsonResponse = new JSONObject(httpResult);
                            String responseMessage = jsonResponse.getString("message");
                            // The message field selects the outcome: OK, REDIRECT, MIGRANDO, or
                            // anything else, which counts as a failure.
                            if(responseMessage.equals("OK")){
                                String toastMessage = "Pânico enviado com sucesso";

                                // For example, message "OK" with semLocalizacao "1" shows "Pânico
                                // enviado com sucesso, porém, sem localização"; any other
                                // semLocalizacao value leaves the base text.
                                if(jsonResponse.has("semLocalizacao") &&
                                    jsonResponse.getString("semLocalizacao").equals("1")){
                                    toastMessage += ", porém, sem localização";
                                }

                                ShowToastMessage(toastMessage);

                                // Inicia o service para o pacto (caso nao exista o idMessage, o service não inicia)
                                if(jsonResponse.has("idMessage")){
                                    // The id is stored before the service starts, so it is already
                                    // in preferences when the first location update reads it.
                                    String idMessagePanico = jsonResponse.getString("idMessage");
                                    inserirInfoPanico(idMessagePanico);
                                    if(!isMyServiceRunning(PanicoService.class)){
                                        Intent panicoService = new Intent(getApplicationContext(), PanicoService.class);
                                        // From Oreo on, a background start must use
                                        // startForegroundService; PanicoService calls
                                        // startForeground in its onCreate on those versions.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // somente versoes oreo ou superior
                                            getApplicationContext().startForegroundService(panicoService);
                                        } else {
                                            getApplicationContext().startService(panicoService);
                                        }
                                    }
                                }

                                // Verifica se já não existe um alarme, e apaga as preferencias
                                if(VerificaAlarme()){
                                    ApagarInfoAlarme();
                                }

                                // Only the OK path closes the screen; the REDIRECT, MIGRANDO and
                                // failure paths leave it open with the button visible, so the user
                                // can retry.
                                finish();
                            } else if(responseMessage.equals("REDIRECT")){
                                // Pega os dados para se conectar com o novo servidor
                                Utils.salvarDadosServidor(getApplicationContext(),jsonResponse);

                                // The server data from the reply is saved, but the alarm is not
                                // re-sent automatically; the user has to press the button again.
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            } else if (responseMessage.equals("MIGRANDO")){
                                String motivo = "No momento seu acesso está indisponível";
                                if(jsonResponse.has("motivo"))
                                    motivo = jsonResponse.getString("motivo");

                                ShowToastMessage(motivo);
                                System.out.println(motivo);

                            } else {
                                // Message OK não foi setada, encerra a rotina
                                ShowToastMessage("Não foi possível enviar o alarme");
                            }
                        } catch(JSONException e){
                            // Malformed JSON, or a reply without a message key, ends here with the
                            // generic failure toast.
                            e.printStackTrace();
                            ShowToastMessage("Não foi possível enviar o alarme");
                        }

                    }

                default:
                    break;
            }
        }
    }

}
