/*
 * Main menu screen. It loads the account's activation data, binds each action button, and enables
 * or dims each one from the base class's tem* flags. Taps either open other screens or start
 * HttpService requests. The results arrive later as local broadcasts, which one inner receiver
 * dispatches by action string: it closes the shared progressDialog and shows a toast chosen from
 * the server's "message" field. Emergencies take a longer path: location permission through
 * Dexter, then a broadcast to GetLocationGPSReceiver, whose RECEIVE_GPS_HTTP reply carries the
 * coordinates forwarded to HttpService. onResume rechecks login and the account-information
 * service on every return to the screen.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.zonasActivity.ZonaNovaActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DrawerActivity {

    /**
     * Looked up in onCreate from activity_main and then enabled, dimmed or hidden by
     * HabilitaDesabilitaBotoes. They are typed as plain View, so checkbox_notificacao has to be
     * cast to CheckBox wherever its checked state is read or set.
     */
    public View button_panico;
    public View button_camera;
    public View button_os;
    public View button_historico;
    public View button_boleto;
    public View button_sac;
    public View button_comercial;
    public View button_automacao;
    public View button_emergencia_medica;
    public View button_emergencia_veicular;
    public View button_es;
    public View button_ea;
    public View checkbox_notificacao;
    public View button_usuario;
    public View button_zona;
    public View button_foto;

    /**
     * One receiver instance handles every action registered in onCreate. A null value means it is
     * not registered: onDestroy sets it back to null only after unregistering succeeds, so a later
     * onCreate on the same object registers it again instead of adding it twice.
     */
    public ArmadoDesarmadoReceiver mArmadoDesarmadoReceiver;

    /**
     * Set to "MEDICA" or "VEICULAR" by the two emergency buttons just before the permission check.
     * enviarEmergencia reads it to build the origem extra and then resets it to "", so it is only
     * meaningful between a button tap and that call.
     */
    public String tipoEmergencia = "";

    /**
     * Every action registered in onCreate is routed to onReceive, which compares the action string
     * against each branch in turn. Each HTTP branch follows the same pattern: read the HttpResult
     * extra, parse it as JSON, then branch on "message", with any exception turned into a generic
     * error toast.
     */
    private class ArmadoDesarmadoReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers on the main thread, which is why this method can touch
         * dialogs, checkboxes and toasts directly without posting to the UI thread.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // This action carries no extras that are read here. It only triggers a fresh
                // armed/disarmed check through the base class's VerificaArmadoDesarmado.
                VerificaArmadoDesarmado();
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA".equals(action)) {
                // Closes the dialog opened in CriaServiceHttp before the result is read; a screen
                // recreated since then has none.
                if (progressDialog != null) {
                    // hide() followed by dismiss() leaves the dialog detached from the window; the
                    // field itself keeps the dialog object, which later flows either reuse or
                    // replace.
                    progressDialog.hide();
                    progressDialog.dismiss();
                }

                // An empty string skips parsing and goes straight to the error toast. A body that
                // is not JSON, or that lacks "message", throws inside the try block and ends in
                // the same toast.
                String result = intent.getStringExtra("HttpResult");

                if (!"".equals(result)) {
                    try{
                        JSONObject content = new JSONObject(result);
                        // getString throws JSONException when the key is absent, so a response
                        // without "message" is reported through the catch block rather than
                        // through any branch below.
                        String message = content.getString("message");
                        if (message.equals("OK")) {
                            ShowToastMessage("Entrada assistida solicitada com sucesso");
                        } else {
                            if(message.equals("REDIRECT")){
                                // REDIRECT: the whole response object is stored with
                                // Utils.salvarDadosServidor and the user is asked to try again.
                                // The request is not resent from here.
                                Utils.salvarDadosServidor(getApplicationContext(), content);
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            }else if(message.equals("MIGRANDO")){
                                // MIGRANDO: the default text is replaced by the server's "motivo"
                                // when that key exists. For example, {"message":"MIGRANDO"} with
                                // no motivo shows the built-in sentence.
                                String motivo = "No momento seu acesso está indisponível";
                                if(content.has("motivo")){
                                    motivo = content.getString("motivo");
                                }
                                ShowToastMessage(motivo);
                                System.out.println(motivo);
                            }else {
                                ShowToastMessage("Erro ao solicitar entrada assistida");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao solicitar entrada assistida");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao solicitar entrada assistida");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO".equals(action)) {
                // No dialog is closed in this branch because
                // callHabilitaDesabilitaNotificacaoActivity starts the request without opening
                // one.
                String result = intent.getStringExtra("HttpResult");

                if (!"".equals(result)) {
                    try{
                        JSONObject content = new JSONObject(result);
                        String message = content.getString("message");
                        if(message.equals("REDIRECT")){
                            Utils.salvarDadosServidor(getApplicationContext(), content);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            if(content.has("motivo")){
                                motivo = content.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else if (!message.equals("OK")) {
                            // Reached for any message other than OK, REDIRECT or MIGRANDO. The
                            // server's situacao value resets the checkbox: 0 checks it and any
                            // other number unchecks it. If "situacao" is missing, getInt throws
                            // and the catch shows the toast without touching the box. An OK reply
                            // changes nothing, because the tap already left the box in the
                            // requested state.
                            int situacao = content.getInt("situacao");

                            ((CheckBox) checkbox_notificacao).setChecked( situacao == 0 );

                            ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_EMERGENCIA".equals(action)) {
                // The emergency dialog is only hidden here, and only while it is showing. The same
                // object is left in the field, which enviarEmergencia later replaces.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                }

                String result = intent.getStringExtra("HttpResult");

                if (!"".equals(result)) {
                    try{
                        JSONObject content = new JSONObject(result);
                        String message = content.getString("message");
                        // The server's acao chooses the wording of both the success and the error
                        // toasts. When the key is absent, acao stays "" and the generic
                        // "Emergência" texts are used.
                        String acao = "";
                        if (content.has("acao")) {
                            acao = content.getString("acao");
                        }
                        if ( message.equals("OK") ) {
                            String texto = "";
                            if (acao.equals("MEDICA")) {
                                texto = "Emergência médica enviada com sucesso";
                            } else if (acao.equals("VEICULAR")){
                                texto = "Pane de veículo enviada com sucesso";
                            } else {
                                texto = "Emergência enviada com sucesso";
                            }

                            // The suffix is added only when semLocalizacao is the string "1". For
                            // example, acao MEDICA with semLocalizacao "1" shows "Emergência
                            // médica enviada com sucesso, porém, sem localização".
                            if ( content.has("semLocalizacao") && content.getString("semLocalizacao").equals("1")) {
                                texto += ", porém, sem localização";
                            }

                            ShowToastMessage(texto);
                        } else if (message.equals("REDIRECT")){
                            Utils.salvarDadosServidor(getApplicationContext(), content);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            if(content.has("motivo")){
                                motivo = content.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            if (acao.equals("MEDICA")){
                                ShowToastMessage("Erro ao enviar emergência médica");
                            } else if (acao.equals("VEICULAR")){
                                ShowToastMessage("Erro ao enviar pane de veículo");
                            } else {
                                ShowToastMessage("Erro ao enviar emergência");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar emergência");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar emergência");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                // Reply to the broadcast sent by enviarEmergencia. The origem extra says which
                // emergency to send; a missing origem, or a value other than the two tested below,
                // is ignored and leaves any open dialog as it is.
                if ( intent.hasExtra("origem") ) {
                    String origem = intent.getStringExtra("origem");

                    if ( origem.equals("callEmergenciaMedica") ) {
                        if (isOnline()) {
                            // Usually this reuses the "Obtendo localização" dialog created by
                            // enviarEmergencia and only changes its text. A new one is created
                            // only if the field is null. It stays non-cancelable so the user
                            // cannot leave the screen mid-request.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(MainActivity.this);
                            }
                            progressDialog.setMessage("Enviando emergência médica");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Missing coordinate extras default to 0.0, and those values are
                            // forwarded unchanged. For example, a reply without latitude or
                            // longitude sends 0.0/0.0 to the server.
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);

                            // The request goes to HttpService with fixed connection extras, the
                            // account's idEmpresa, idConta and token from the base class, acao
                            // MEDICA, and the coordinates. The call is asynchronous, so the dialog
                            // stays up until a RECEIVE_HTTP_EMERGENCIA broadcast hides it.
                            Intent tempIntent = new Intent(getApplicationContext(), HttpService.class);
                            tempIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_EMERGENCIA");
                            tempIntent.putExtra("Url", "https://mobile.servidor.example/mobile/emergencia");
                            tempIntent.putExtra("Host", "10.0.0.151");
                            tempIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            tempIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            tempIntent.putExtra("idEmpresa", idEmpresa);
                            tempIntent.putExtra("idConta", idConta);
                            tempIntent.putExtra("token", token);
                            tempIntent.putExtra("acao", "MEDICA");
                            tempIntent.putExtra("latitude", latitude);
                            tempIntent.putExtra("longitude", longitude);
                            getApplicationContext().startService(tempIntent);
                        } else {
                            // Offline: the location dialog is dismissed here, because it was made
                            // non-cancelable and would otherwise block the screen with no way out
                            // for the user.
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    } else if ( origem.equals("callEmergenciaVeicular") ) {
                        // Same sequence as the medical branch; only the dialog text and the acao
                        // extra, VEICULAR, differ.
                        if (isOnline()) {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(MainActivity.this);
                            }
                            progressDialog.setMessage("Enviando pane veicular");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);

                            Intent tempIntent = new Intent(getApplicationContext(), HttpService.class);
                            tempIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_EMERGENCIA");
                            tempIntent.putExtra("Url", "https://mobile.servidor.example/mobile/emergencia");
                            tempIntent.putExtra("Host", "10.0.0.151");
                            tempIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            tempIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            tempIntent.putExtra("idEmpresa", idEmpresa);
                            tempIntent.putExtra("idConta", idConta);
                            tempIntent.putExtra("token", token);
                            tempIntent.putExtra("acao", "VEICULAR");
                            tempIntent.putExtra("latitude", latitude);
                            tempIntent.putExtra("longitude", longitude);
                            getApplicationContext().startService(tempIntent);
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    }
                }
            }
        }
    }

    /**
     * CheckBox toggles its own state before click listeners run, so the handler reads the new,
     * requested state rather than the previous one.
     */
    private View.OnClickListener onCheckboxClicked = new View.OnClickListener() {
        public void onClick(View view) {
            callHabilitaDesabilitaNotificacaoActivity(view);
        }
    };

    /**
     * Hook for the base class that returns this screen's layout, activity_main, whose ids onCreate
     * looks up.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        button_panico = findViewById(R.id.button_panico);
        button_camera = findViewById(R.id.button_camera);
        button_os = findViewById(R.id.button_os);
        button_historico = findViewById(R.id.button_historico);
        button_boleto = findViewById(R.id.button_boleto);
        button_sac = findViewById(R.id.button_sac);
        button_automacao = findViewById(R.id.button_automacao);
        button_comercial = findViewById(R.id.button_comercial);
        button_emergencia_medica = findViewById(R.id.button_emergencia_medica);
        button_emergencia_veicular = findViewById(R.id.button_emergencia_veicular);
        button_es = findViewById(R.id.button_es);
        button_ea = findViewById(R.id.button_ea);
        checkbox_notificacao = findViewById(R.id.checkbox_notificacao);
        button_usuario = findViewById(R.id.button_usuario);
        button_zona = findViewById(R.id.button_zona);
        button_foto = findViewById(R.id.button_foto);

        // Only the notification checkbox is wired in code. Its state set programmatically through
        // setChecked never reaches this listener, so only a real tap sends a request.
        checkbox_notificacao.setOnClickListener(onCheckboxClicked);

        //Intent de entrar em contato com a ArmadoDesarmadoService
        if(mArmadoDesarmadoReceiver == null) {
            // Registering only while the field is null avoids attaching the same receiver twice,
            // which would make LocalBroadcastManager deliver every action twice.
            mArmadoDesarmadoReceiver = new ArmadoDesarmadoReceiver();

            // Recebe o status do armado desarmado
            IntentFilter intentFilter1 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            // Each action gets its own single-action filter, and all of them feed the same
            // onReceive dispatch.
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter1);

            IntentFilter intentFilter2 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter2);

            IntentFilter intentFilter3 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter3);

            IntentFilter intentFilter4 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter4);

            IntentFilter intentFilter5 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_EMERGENCIA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter5);

            IntentFilter intentFilter6 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, intentFilter6);
        }

        // Runs before the two button methods below, which read the base-class flags such as
        // temPanico and pushAtiva to decide each button's state.
        carregaDadosAtivacao();

        LiberaArmarDesarmar();
        HabilitaDesabilitaBotoes();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every return to the screen. Push handling and the login check run first, and
        // then InformacoesContaService is started if it is not running.
        verificaPushEStatusApp();
        verificaServicoInformacoesConta();
    }

    /**
     * Pending push data is processed before the login check, which may redirect to TokenActivity
     * and finish this screen.
     */
    private void verificaPushEStatusApp() {
        VerificaTrataPushMessage();
        VerificaStatusApp();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Registra o receiver de notificações push
        if(mNotificationReceiver == null) {
            // onStop unregisters this receiver and sets the field to null, so each stop/restart
            // cycle registers it again here. The null check keeps that pairing one to one.
            mNotificationReceiver = new NotificationReceiver();

            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);

            IntentFilter intentFilter2 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Desregistra o receiver de notificações
        if(mNotificationReceiver != null) {
            // The field is set to null only after unregistering succeeds. If IllegalStateException
            // is thrown, the reference is kept and the failure is only printed.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            } catch(IllegalStateException ile) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Desregistra o receiver do armado desarmado
        if(mArmadoDesarmadoReceiver != null) {
            try {
                // Mirrors the single registration done in onCreate; clearing the field afterwards
                // lets a new onCreate on the same object register again.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mArmadoDesarmadoReceiver);
                mArmadoDesarmadoReceiver = null;
            } catch(IllegalStateException ile) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * "recarregarArmadoDesarmado" works as a one-shot flag. When present, it is read and removed,
     * and VerificaPermissaoArmarDesarmar runs only if it was true. When absent, arm/disarm is
     * marked as released and enabled directly. For example: a stored true triggers one permission
     * check, and the next call takes the release branch. Any exception is swallowed with no
     * message.
     */
    protected void LiberaArmarDesarmar()
    {
        try {
            if (appPreferences.contains("recarregarArmadoDesarmado")) {
                boolean recarregarArmadoDesarmado = appPreferences.getBoolean("recarregarArmadoDesarmado", true);
                appPreferences.remove("recarregarArmadoDesarmado");

                if (recarregarArmadoDesarmado) {
                    VerificaPermissaoArmarDesarmar();
                }
            } else {
                appPreferences.put("armadoDesarmadoLiberado", true);
                HabilitaDesabilitaArmarDesarmar(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * When the user is not logged in, both background services are stopped if running,
     * TokenActivity is opened, and this activity finishes. finish() does not return from the
     * method, so the title, the armed/disarmed check and the button refresh below still run.
     */
    private void VerificaStatusApp() {
        //Verifica se está logado e direciona para a tela correta
        boolean isLogado = VerificaLoginSomaseg();
        if (!isLogado) {
            // Verifica se o serviço está rodando e para
            if (isMyServiceRunning(br.com.tallevel.somaseg.ArmadoDesarmadoService.class)) {
                stopService(new Intent(getApplicationContext(), br.com.tallevel.somaseg.ArmadoDesarmadoService.class));
            }
            // Verifica se o serviço está rodando e para
            if (isMyServiceRunning(InformacoesContaService.class)) {
                stopService(new Intent(getApplicationContext(), InformacoesContaService.class));
            }

            Intent k = new Intent(getApplicationContext(), TokenActivity.class);
            // NEW_TASK combined with CLEAR_TASK starts TokenActivity in a cleared task, so Back
            // cannot return to this menu.
            k.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(k);
            this.finish();
        }

        setTitle(nomeConta);

        // Verifica Armado Desarmado
        VerificaArmadoDesarmado();
        HabilitaDesabilitaBotoes();
    }

    /**
     * Each feature flag is tested separately for 0 and for 1. A 0 disables the button and sets its
     * alpha to 0.5; a 1 enables it at full alpha. Any other value matches neither test and leaves
     * the button as it was. Because no branch returns early, every button is visited on each call.
     */
    private void HabilitaDesabilitaBotoes() {
        if(temPanico == 0)
        {
            button_panico.setClickable(false);
            button_panico.setEnabled(false);
            button_panico.setAlpha(.5f);
        }
        if(temPanico == 1)
        {
            button_panico.setClickable(true);
            button_panico.setEnabled(true);
            button_panico.setAlpha(1f);
        }

        if(temCamera == 0)
        {
            button_camera.setClickable(false);
            button_camera.setEnabled(false);
            button_camera.setAlpha(.5f);
        }
        if(temCamera == 1)
        {
            button_camera.setClickable(true);
            button_camera.setEnabled(true);
            button_camera.setAlpha(1f);
        }

        if(temOs == 0)
        {
            button_os.setClickable(false);
            button_os.setEnabled(false);
            button_os.setAlpha(.5f);
        }
        if(temOs == 1)
        {
            button_os.setClickable(true);
            button_os.setEnabled(true);
            button_os.setAlpha(1f);
        }

        if(temHistorico == 0)
        {
            button_historico.setClickable(false);
            button_historico.setEnabled(false);
            button_historico.setAlpha(.5f);
        }
        if(temHistorico == 1)
        {
            button_historico.setClickable(true);
            button_historico.setEnabled(true);
            button_historico.setAlpha(1f);
        }

        // The three contract buttons appear only when temMakaw is 1, and only then do their own
        // flags matter. Otherwise they become INVISIBLE, which keeps their layout space, whatever
        // their flags say.
        if(temMakaw == 1){
            button_boleto.setVisibility(View.VISIBLE);
            button_sac.setVisibility(View.VISIBLE);
            button_comercial.setVisibility(View.VISIBLE);

            if(temBoleto == 0)
            {
                button_boleto.setClickable(false);
                button_boleto.setEnabled(false);
                button_boleto.setAlpha(.5f);
            }
            if(temBoleto == 1)
            {
                button_boleto.setClickable(true);
                button_boleto.setEnabled(true);
                button_boleto.setAlpha(1f);
            }

            if(temSac == 0)
            {
                button_sac.setClickable(false);
                button_sac.setEnabled(false);
                button_sac.setAlpha(.5f);
            }
            if(temSac == 1)
            {
                button_sac.setClickable(true);
                button_sac.setEnabled(true);
                button_sac.setAlpha(1f);
            }

            if(temComercial == 0)
            {
                button_comercial.setClickable(false);
                button_comercial.setEnabled(false);
                button_comercial.setAlpha(.5f);
            }
            if(temComercial == 1)
            {
                button_comercial.setClickable(true);
                button_comercial.setEnabled(true);
                button_comercial.setAlpha(1f);
            }
        }else{
            button_boleto.setVisibility(View.INVISIBLE);
            button_sac.setVisibility(View.INVISIBLE);
            button_comercial.setVisibility(View.INVISIBLE);
        }

        // Automation needs both flags: it is dimmed if either is 0 and enabled only if both are 1.
        // For example, temAutomacao 1 with temPgm 2 matches neither test and keeps the current
        // state.
        if(temAutomacao == 0 || temPgm == 0)
        {
            button_automacao.setClickable(false);
            button_automacao.setEnabled(false);
            button_automacao.setAlpha(.5f);
        }
        if(temAutomacao == 1 && temPgm == 1)
        {
            button_automacao.setClickable(true);
            button_automacao.setEnabled(true);
            button_automacao.setAlpha(1f);
        }

        if(temEmergencia == 0)
        {
            button_emergencia_medica.setClickable(false);
            button_emergencia_medica.setEnabled(false);
            button_emergencia_medica.setAlpha(.5f);
        }
        if(temEmergencia == 1)
        {
            button_emergencia_medica.setClickable(true);
            button_emergencia_medica.setEnabled(true);
            button_emergencia_medica.setAlpha(1f);
        }

        if(temPaneVeicular == 0)
        {
            button_emergencia_veicular.setClickable(false);
            button_emergencia_veicular.setEnabled(false);
            button_emergencia_veicular.setAlpha(.5f);
        }
        if(temPaneVeicular == 1)
        {
            button_emergencia_veicular.setClickable(true);
            button_emergencia_veicular.setEnabled(true);
            button_emergencia_veicular.setAlpha(1f);
        }

        if(temEntradaSegura == 0)
        {
            button_es.setClickable(false);
            button_es.setEnabled(false);
            button_es.setAlpha(.5f);
        }
        if(temEntradaSegura == 1)
        {
            button_es.setClickable(true);
            button_es.setEnabled(true);
            button_es.setAlpha(1f);
        }

        if(temEntradaAssistida == 0)
        {
            button_ea.setClickable(false);
            button_ea.setEnabled(false);
            button_ea.setAlpha(.5f);
        }
        if(temEntradaAssistida == 1)
        {
            button_ea.setClickable(true);
            button_ea.setEnabled(true);
            button_ea.setAlpha(1f);
        }

        // setChecked here syncs the box with pushAtiva without firing onCheckboxClicked, so
        // refreshing the screen never sends a notification request.
        if(pushAtiva == 0)
            ((CheckBox) checkbox_notificacao).setChecked(false);
        if(pushAtiva == 1)
            ((CheckBox) checkbox_notificacao).setChecked(true);

        if(temUsuario == 0)
        {
            button_usuario.setClickable(false);
            button_usuario.setEnabled(false);
            button_usuario.setAlpha(.5f);
        }
        if(temUsuario == 1)
        {
            button_usuario.setClickable(true);
            button_usuario.setEnabled(true);
            button_usuario.setAlpha(1f);
        }

        if(temZona == 0)
        {
            button_zona.setClickable(false);
            button_zona.setEnabled(false);
            button_zona.setAlpha(.5f);
        }
        if(temZona == 1)
        {
            button_zona.setClickable(true);
            button_zona.setEnabled(true);
            button_zona.setAlpha(1f);
        }

        if(temFoto == 0)
        {
            button_foto.setClickable(false);
            button_foto.setEnabled(false);
            button_foto.setAlpha(.5f);
        }
        if(temFoto == 1)
        {
            button_foto.setClickable(true);
            button_foto.setEnabled(true);
            button_foto.setAlpha(1f);
        }
    }

    protected void ConsultaArmadoDesarmado() {
        super.ConsultaArmadoDesarmado();
    }

    //BUTTON
    public void callHistoricoActivity(View view) {
        // The history screen receives the account ids from the base class.
        Intent j = new Intent(getApplicationContext(), Historico2Activity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        startActivity(j);
    }
    public void callSomaOsActivity(View view) {
        // && binds tighter than ||, so this reads (temMakaw 1 and temContrato 1) or temMakaw 0.
        // For example, temMakaw 0 opens the screen whatever the contract flag is, while temMakaw 1
        // with temContrato 0 shows the toast.
        if(temMakaw == 1 && temContrato == 1 || temMakaw == 0){
            Intent j = new Intent(getApplicationContext(), SomaOsActivity.class);
            j.putExtra("idEmpresa", idEmpresa);
            j.putExtra("idConta", idConta);
            startActivity(j);
        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Gestor");
        }
    }
    public void callSacActivity(View view) {
        // Unlike the service-order screen, this one and the plan, commercial and billing screens
        // all require both temMakaw and temContrato to be 1.
        if(temMakaw == 1 && temContrato == 1){
            Intent k = new Intent(getApplicationContext(), SacActivity.class);
            startActivity(k);

        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Gestor");
        }
    }
    public void callPlanoActivity(View view) {
        if(temMakaw == 1
                && temContrato == 1){
            Intent k = new Intent(getApplicationContext(), PlanoActivity.class);
            startActivity(k);
        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Gestor");
        }
    }
    public void callComercialActivity(View view) {
        if(temMakaw == 1
                && temContrato == 1){
            Intent k = new Intent(getApplicationContext(), ComercialActivity.class);
            startActivity(k);
        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Gestor");
        }
    }
    public void callBoletoActivity(View view) {
        if(temMakaw == 1
                && temContrato == 1){
            Intent k = new Intent(getApplicationContext(), BoletoActivity.class);
            startActivity(k);
        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Gestor");
        }
    }
    public void callAutomacaoActivity(View view) {
        Intent j = new Intent(getApplicationContext(), AutomacaoActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        startActivity(j);
    }
    public void callPanicActivity(View view) {
        Intent j = new Intent(getApplicationContext(), PanicActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        startActivity(j);
    }
    public void callCameraActivity(View view) {

        try {

            // The camera list comes from the stored JSON string "CamerasContaAtual". An absent key
            // and an empty array both show the same toast. Malformed JSON only prints a stack
            // trace, with nothing shown to the user.
            if(appPreferences.contains("CamerasContaAtual")){

                String cam = appPreferences.getString("CamerasContaAtual", "");
                JSONArray cameras = new JSONArray(cam);
                int tamanho = cameras.length();

                if(tamanho > 0){
                    startCameras(cameras, tamanho);
                }else{
                    ShowToastMessage("Não existem cameras vinculadas a esta conta");
                }
            }else{
                ShowToastMessage("Não existem cameras vinculadas a esta conta");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void callHabilitaDesabilitaNotificacaoActivity(View view) {

        if (isOnline()) {

            // The checkbox has already toggled by the time this runs, so checked maps to "1" and
            // unchecked to "0" as the requested state. When offline, only a toast is shown and the
            // box keeps its new checked state.
            boolean checked = ((CheckBox) view).isChecked();

            String ativaDesativa = "0";
            if(checked)
            {
                ativaDesativa = "1";
            }

            Intent tempIntent = new Intent(getApplicationContext(), HttpService.class);
            tempIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AJUSTAR_NOTIFICACAO");
            tempIntent.putExtra("Url", "https://mobile.servidor.example/mobile/habilitaDesabilitaNotificacao");
            tempIntent.putExtra("Host", "10.0.0.151");
            tempIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            tempIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            tempIntent.putExtra("idEmpresa", idEmpresa);
            tempIntent.putExtra("idConta", idConta);
            tempIntent.putExtra("token", token);
            tempIntent.putExtra("ativaDesativa", ativaDesativa);
            getApplicationContext().startService(tempIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }

    }
    public void CallEmergenciaActivity(View view) {
        Intent j = new Intent(getApplicationContext(), EmergenciaActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        j.putExtra("token", token);
        startActivity(j);
    }
    public void CallEntradaSeguraActivity(View view) {
        Intent j = new Intent(getApplicationContext(), EntradaSeguraActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        j.putExtra("token", token);
        startActivity(j);
    }
    public void CallEntradaAssistida(View view) {
        // The request is built in CriaServiceHttp; its result comes back through the
        // RECEIVE_HTTP_ENTRADA_ASSISTIDA branch of the receiver.
        CriaServiceHttp();
    }
    public void callUsuarioActivity(View view) {
        Intent j = new Intent(getApplicationContext(), UsuarioActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        startActivity(j);
    }
    public void callZonaActivity(View view) {
        Intent j = new Intent(getApplicationContext(), ZonaNovaActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        j.putExtra("token", token);
        j.putExtra("moduloAutomacao", moduloAutomacao);
        j.putExtra("temAutomacao", temAutomacao);
        startActivity(j);
    }
    public void callImagemActivity(View view) {
        Intent j = new Intent(getApplicationContext(), ImagemActivity.class);
        j.putExtra("idEmpresa", idEmpresa);
        j.putExtra("idConta", idConta);
        startActivity(j);
    }

    private void CriaServiceHttp() {

        if (isOnline()) {

            // A new dialog replaces whatever the field held. setCancelable is not called, so the
            // Back key can still close this one, unlike the emergency dialogs. The receiver
            // dismisses it when the result arrives.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Solicitando entrada assistida");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Intent tempIntent = new Intent(getApplicationContext(), HttpService.class);
            tempIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_ASSISTIDA");
            tempIntent.putExtra("Url", "https://mobile.servidor.example/mobile/entradaAssistida");
            tempIntent.putExtra("Host", "10.0.0.151");
            tempIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            tempIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            tempIntent.putExtra("idEmpresa", idEmpresa);
            tempIntent.putExtra("idConta", idConta);
            tempIntent.putExtra("token", token);
            getApplicationContext().startService(tempIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }
    public void startCameras(JSONArray cameras, int quantidadeCameras){

        Intent i = new Intent(getApplicationContext(), GridCamerasActivity.class);
        // JSONArray cannot be placed in an Intent as is, so it travels as its string form. The
        // count is sent alongside so the grid screen gets the size without parsing first.
        i.putExtra("cameras",cameras.toString());
        i.putExtra("sizeCameras", quantidadeCameras);
        startActivity(i);
    }
    public void callEmergenciaMedica(View view) {
        // The type is stored before the permission check because enviarEmergencia is called later
        // from the Dexter callback, which receives no arguments.
        tipoEmergencia = "MEDICA";
        CallPermissionUser();
    }
    public void callEmergenciaVeicular(View view) {
        tipoEmergencia = "VEICULAR";
        CallPermissionUser();
    }

    /**
     * Granting the permission goes straight to enviarEmergencia. A permanent denial shows a toast
     * and opens the app settings, while an ordinary denial does nothing. When a rationale is due,
     * the request simply continues without an explanation screen.
     */
    public void CallPermissionUser() {
        //Permissão para usar GPS
        Dexter.withActivity(this).withPermission("android.permission.ACCESS_FINE_LOCATION").withListener(new PermissionListener() {
            @Override public void onPermissionGranted(PermissionGrantedResponse response) { enviarEmergencia(); }
            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                if (response.isPermanentlyDenied()) { // navigate user to app settings
                    ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                    openSettings();
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) { token.continuePermissionRequest();}
        }).check();
    }

    public void enviarEmergencia() {
        // Obtém a localização atual
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obtendo localização");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Explicit broadcast to GetLocationGPSReceiver through the app context's global
        // sendBroadcast, not LocalBroadcastManager. The origem extra set here is what the
        // RECEIVE_GPS_HTTP branch matches against "callEmergenciaMedica" and
        // "callEmergenciaVeicular".
        Intent intentGPS = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        intentGPS.putExtra("origem", tipoEmergencia == "MEDICA" ? "callEmergenciaMedica" : "callEmergenciaVeicular");
        getApplicationContext().sendBroadcast(intentGPS);

        // Reset right after sending: from this point the emergency type travels in the origem
        // extra, not in this field.
        tipoEmergencia = "";
    }

    /**
     * Sends the token and registrationId to HttpService under SEND_HTTP_GET_ACCOUNTS. When
     * offline, nothing is sent and only a toast is shown.
     */
    private void getAccounts() {

        if (isOnline()) {
            Intent tempIntent = new Intent(getApplicationContext(), HttpService.class);
            tempIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            tempIntent.putExtra("Url", "https://mobile.servidor.example/mobile/getAccounts");
            tempIntent.putExtra("Host", "10.0.0.151");
            tempIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            tempIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            tempIntent.putExtra("token", token);
            tempIntent.putExtra("registrationId", registrationId);
            getApplicationContext().startService(tempIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * startService on a service that is already running would deliver another onStartCommand to
     * it, so the service is started only when isMyServiceRunning finds no instance of it.
     */
    public void verificaServicoInformacoesConta() {
        if (!isMyServiceRunning(InformacoesContaService.class)) {
            Intent tempIntent = new Intent(getApplicationContext(), InformacoesContaService.class);
            startService(tempIntent);
        }
    }

    /**
     * Compares fully qualified class names with ActivityManager.getRunningServices, passing
     * Integer.MAX_VALUE so the list is not truncated. On newer Android versions that call lists
     * only the calling app's own services, which is all this check needs.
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
}
