/*
 * Shows an inspection notification screen whose buttons each start HttpService with the same
 * endpoint and ids but a different "acao" value, then waits for a local broadcast carrying the
 * JSON reply. onCreate fills the labels from inherited fields and registers HttpReceiver, and
 * onDestroy unregisters it. A click hides the content row and shows the progress view through
 * showProgress, and the receiver reverses that before parsing the reply. A successful LIBERAR or
 * AGUARDAR reply clears the inspector data and ends handling, while a FOTOS reply with photos
 * opens GridFotoActivity. onResume sends the user back to MainActivity when VerificaInspetor
 * fails.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspecaoActivity extends BaseAlarmeActivity{

    /**
     * Content row hidden while a request is pending; showProgress always sets it opposite to
     * inspecaoProgress.
     */
    private View fila1;
    private TextView nomeContaV;
    private TextView statusInspecao;
    private Button button_fotos;
    private View inspecaoProgress;
    /**
     * Kept in a field so onDestroy can unregister the same instance; the null check in onCreate
     * keeps this instance from registering a second receiver.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_inspecao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fila1 = findViewById(R.id.fila1);
        inspecaoProgress = findViewById(R.id.inspecao_progress);
        nomeContaV = (TextView)findViewById(R.id.nome_conta);
        statusInspecao = (TextView)findViewById(R.id.status_inspecao);
        button_fotos = (Button)findViewById(R.id.button_fotos);

        nomeContaV.setText(nomeConta);
        statusInspecao.setText(mensagem);
        // The photo button is enabled here only when the stored flag is "1"; otherwise it keeps
        // the state the layout gives it.
        if(VerificaTemFotoInspecao()){
            button_fotos.setEnabled(true);
            button_fotos.setClickable(true);
        }

        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // This action string must match the one tested in HttpReceiver.onReceive, or replies
            // would arrive and be ignored.
            IntentFilter httpIntentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_INSPECAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpIntentFilter);
        }
    }

    @Override
    protected  void onResume(){
        super.onResume();
        // Checked on every resume, not only at creation, so a screen brought back after the
        // inspector data is gone is replaced by MainActivity; the flags clear the task so back
        // navigation cannot return here.
        if(!VerificaInspetor()){
            Intent mainAct = new Intent(getApplicationContext(), MainActivity.class);
            mainAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainAct);
            finish();
            // Returning stops a pending message from being handled by an activity that is
            // finishing.
            return;
        }else if(VerificaMensagem()){
            TrataMensagem(mensagemModal);
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(mHttpReceiver != null) {
            // A failed unregister is only logged, leaving mHttpReceiver set while the activity is
            // destroyed anyway.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Maps the button code to an acao value: 1 sends LIBERAR, 2 AGUARDAR and 3 FOTOS; any other
     * value does nothing and leaves the progress view unchanged. The three branches build
     * identical intents apart from that extra, so a change to the request must be made in all
     * three.
     */
    private void CriaServiceHttp(int i){
        if(i==1) {
            //Liberar
            showProgress(true);
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_INSPECAO");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/inspecao");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            // The ids come from the inherited push fields, so each request refers to the
            // notification shown on this screen.
            mServiceIntent.putExtra("idEmpresa", idEmpresaPush);
            mServiceIntent.putExtra("idConta", idContaPush);
            mServiceIntent.putExtra("idMsg", idMsg);
            mServiceIntent.putExtra("acao", "LIBERAR");
            getApplicationContext().startService(mServiceIntent);
        }else if(i == 2){
            //Aguardar
            showProgress(true);
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_INSPECAO");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/inspecao");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresaPush);
            mServiceIntent.putExtra("idConta", idContaPush);
            mServiceIntent.putExtra("idMsg", idMsg);
            mServiceIntent.putExtra("acao", "AGUARDAR");
            getApplicationContext().startService(mServiceIntent);
        }else if(i == 3){
            //FOTOS
            showProgress(true);
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_INSPECAO");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/inspecao");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresaPush);
            mServiceIntent.putExtra("idConta", idContaPush);
            mServiceIntent.putExtra("idMsg", idMsg);
            mServiceIntent.putExtra("acao", "FOTOS");
            getApplicationContext().startService(mServiceIntent);
        }
    }

    /**
     * Each handler takes the clicked View, as a layout onClick handler must, and ignores it.
     */
    public void Liberar(View view){
        CriaServiceHttp(1);
    }
    public void Aguardar(View view){
        CriaServiceHttp(2);
    }
    public void Fotos(View view){
        CriaServiceHttp(3);
    }
    @Override
    protected void AcaoModal(int i){

    }

    private void showProgress(final boolean show) {
        fila1.setVisibility(show ? View.GONE : View.VISIBLE);
        inspecaoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Other actions are ignored without hiding the progress view.
            if("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_INSPECAO".equals(action)){
                // Progress is hidden first so the screen is usable again whatever the reply turns
                // out to be.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if (result != null && !result.isEmpty()) {
                    try{
                        JSONObject httpResult = new JSONObject(result);
                        // getString throws when "message" is missing, which reaches the catch and
                        // shows the generic error toast.
                        String msg = httpResult.getString("message");

                        if(msg.equals("OK")){
                            String acao = httpResult.getString("acao");
                            // LIBERAR and AGUARDAR take the same local steps; they differ only in
                            // the acao that CriaServiceHttp sent.
                            if(acao.equals("LIBERAR")){
                                ApagarInfoInspetor();
                                FinalizarTratamento();
                            }else if(acao.equals("AGUARDAR")){
                                ApagarInfoInspetor();
                                FinalizarTratamento();
                            }else if(acao.equals("FOTOS")){
                                int countFotos = httpResult.getInt("countFotosInspecao");
                                // A count of zero or less opens nothing and shows no message; a
                                // count of 3 passes the array and 3 to startGridFoto.
                                if(countFotos > 0){
                                    JSONArray urlFotos = httpResult.getJSONArray("urlFotosInspecao");
                                    startGridFoto(urlFotos, countFotos);
                                }
                            }
                        }else if(msg.equals("REDIRECT")) {
                            // The reply is handed to Utils.salvarDadosServidor and the user is
                            // asked to retry; nothing is resent automatically.
                            Utils.salvarDadosServidor(getApplicationContext(), httpResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(msg.equals("MIGRANDO")) {
                            // Default text used when the reply has no "motivo" key.
                            String motivo = "No momento seu acesso está indisponível";
                            if(httpResult.has("motivo")){
                                motivo = httpResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else{
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    }catch (Exception ex){
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                }else{
                    // A null or empty HttpResult extra gets the same generic error.
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }
        }
    }
    /**
     * Only the exact string "1" under push_temFotoInspecao returns true; a missing key or any
     * other value returns false, and an exception also returns false after a toast.
     */
    protected boolean VerificaTemFotoInspecao() {
        try {
            String temFoto;
            if (appPreferences.contains("push_temFotoInspecao")) {
                temFoto = appPreferences.getString("push_temFotoInspecao", "");
            } else {
                temFoto = "";
            }
            if (temFoto.equals("1")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }
    protected void startGridFoto(JSONArray urlFotosInspecao, int countFotosInspecao){
        //Inicia atividade de exibição de fotos da inspecao
        Intent gridFoto = new Intent(getApplicationContext(), GridFotoActivity.class);
        // JSONArray cannot be put in an intent directly, so its JSON text is sent as a String with
        // the count as a separate extra.
        gridFoto.putExtra("urlFotosInspecao", urlFotosInspecao.toString());
        gridFoto.putExtra("countFotosInspecao", countFotosInspecao);
        startActivity(gridFoto);
    }





}
