/*
 * Takes a free-text commercial request, checks it is not empty and that the device is online, and
 * passes it to HttpService in an intent. It then waits for the service's local broadcast carrying
 * the JSON reply. A private receiver, registered in onCreate for the reply action and for the
 * ACTION_READ_ARMADO_DESARMADO action, turns the reply's message field into a toast and either
 * closes the screen or keeps it open for another try. showProgress disables both buttons while a
 * request is in flight, and the reply turns them back on. The receiver stays registered from
 * onCreate until onDestroy.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ComercialActivity extends DrawerActivity {

    private View leadProgress;
    private View mButtonEnviar;
    private View mButtonCancelar;
    /**
     * Non-null means the receiver is registered; onDestroy sets it back to null only after a
     * successful unregister.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);

        leadProgress = findViewById(R.id.lead_progress);
        VerificaArmadoDesarmado();

        // One receiver instance is registered under two separate filters, so both actions reach
        // the same onReceive.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_COMERCIAL");
            LocalBroadcastManager.getInstance(ComercialActivity.this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filterArmado = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(ComercialActivity.this).registerReceiver(mHttpReceiver, filterArmado);
        }

    }

    @Override
    protected int getLayoutResourceId(){
        return  R.layout.activity_comercial;
    }
    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A single unregisterReceiver call drops every filter this receiver was registered with,
        // so one call undoes both registrations from onCreate.
        if (mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(ComercialActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ise){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }


    /**
     * Sends the request to HttpService as intent extras, without waiting for it; the result comes
     * back later as the RECEIVE_HTTP_COMERCIAL broadcast handled by HttpReceiver.
     */
    private void CriaServiceHttp(String solicitacao){
        Intent serviceIntent = new Intent(getApplicationContext(), HttpService.class);
        serviceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_COMERCIAL");
        serviceIntent.putExtra("Url", "https://mobile.example/mobile/comercial");
        serviceIntent.putExtra("Host", "10.0.0.151");
        serviceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        serviceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        serviceIntent.putExtra("idEmpresa", idEmpresa);
        serviceIntent.putExtra("idConta", idConta);
        serviceIntent.putExtra("solicitacao", solicitacao);
        getApplicationContext().startService(serviceIntent);
    }

    /**
     * Mostra um progress e desabilita os botões do form
     */
    private void showProgress(final boolean show) {
        // Both buttons are switched together so that neither a second send nor a cancel can start
        // while a reply is pending.
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);

        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        leadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    /**
     * Button handler: hides the keyboard, then validates the field before any network work is
     * done.
     */
    public void EnviarLead(View view) {
        // Esconde os comandos do teclado
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        boolean cancel = false;
        View focusView = null;

        EditText mSolicitacaoView = (EditText) findViewById(R.id.solicitacao);
        // Whitespace counts as text here, so a field of only spaces passes this check.
        if (TextUtils.isEmpty(mSolicitacaoView.getText().toString())) {
            mSolicitacaoView.setError("Este campo é obrigatório");
            focusView = mSolicitacaoView;
            cancel = true;
        }

        // Only the empty-field case sets focusView, so it is never null when cancel is true.
        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else if (isOnline()) {
            // Progress is shown before the service starts; only the reply broadcast hides it
            // again, so a reply that never comes leaves the buttons disabled.
            showProgress(true);
            CriaServiceHttp(mSolicitacaoView.getText().toString());
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Closes the screen without sending anything; a request already sent still runs in the
     * service.
     */
    public void CancelarLead(View view) {
        finish();
    }
    /*
  Recebedor das mensagens de broadcast
   */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress is hidden first so that the buttons come back on every reply path,
            // including the error paths.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_COMERCIAL".equals(action)){
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty result skips parsing and gives the generic error toast.
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject jsonResult = new JSONObject(httpResult);
                        String message = jsonResult.getString("message");

                        // Only OK closes the screen; every other message keeps the form open so
                        // the user can send again.
                        if (message.equals("OK")) {
                            ShowToastMessage("Solicitação enviada com sucesso");
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            // The reply is stored through Utils.salvarDadosServidor and the user
                            // is asked to retry, so the next send happens as a new request.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonResult.has("motivo")) {
                                motivo = jsonResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else  {
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }

            } else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }
}
