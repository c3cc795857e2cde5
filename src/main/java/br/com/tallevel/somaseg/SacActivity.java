/*
 * Lets the user send a reclamacao text and reports the outcome. EnviarSac validates the field,
 * checks connectivity, disables the buttons and starts HttpService with the SEND_HTTP_SAC action,
 * the text and the inherited idEmpresa and idConta. HttpReceiver handles the RECEIVE_HTTP_SAC
 * reply by hiding the progress and reacting to the JSON "message" field. The same receiver also
 * handles ACTION_READ_ARMADO_DESARMADO by refreshing through VerificaArmadoDesarmado. It is
 * registered in onCreate and unregistered in onDestroy.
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

public class SacActivity extends DrawerActivity {
    private View mButtonEnviar;
    private View mButtonCancelar;
    private View sacProgress;

    /**
     * A single instance serves both actions. The null check in onCreate keeps it from being
     * registered twice.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_sac;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);

        sacProgress = findViewById(R.id.sac_progress);

        VerificaArmadoDesarmado();

        if (mHttpReceiver == null)
        {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_SAC");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);

            IntentFilter filterArmadoDesarmado = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            // The same receiver is registered under a second filter. unregisterReceiver in
            // onDestroy removes both registrations in one call.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterArmadoDesarmado);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();

        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                // The field is cleared only after a successful unregister; if the call throws, it
                // keeps the old instance.
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * The service is started on the application context, so the request does not depend on this
     * activity staying alive. Its only way back is the local broadcast handled by HttpReceiver.
     */
    private void CriaServiceHttp(String reclamacao)
    {
        final Intent mIntent = new Intent(getApplicationContext(), HttpService.class);

        mIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_SAC");
        mIntent.putExtra("Url", "https://mobile.service.example/mobile/sac");
        mIntent.putExtra("Host", "10.0.0.151");
        mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

        mIntent.putExtra("idEmpresa", idEmpresa);
        mIntent.putExtra("idConta", idConta);

        mIntent.putExtra("reclamacao", reclamacao);

        getApplicationContext().startService(mIntent);
    }

    /**
     * While a request is in flight, both buttons are disabled so the text cannot be sent twice or
     * the screen cancelled mid-request. HttpReceiver re-enables them with showProgress(false) on
     * any reply.
     */
    private void showProgress(final boolean show)
    {
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);

        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        sacProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * This takes a View so it can serve as a click handler, and the view's window token is used to
     * hide the keyboard before validating. Only an empty field is rejected, so text made only of
     * spaces is sent.
     */
    public void EnviarSac(View view)
    {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        View focusView = null;
        boolean cancel = false;

        EditText Reclamacao= (EditText)findViewById(R.id.reclamacao);

        if (TextUtils.isEmpty(Reclamacao.getText().toString())) {
            Reclamacao.setError("Este campo é obrigatório");
            focusView = Reclamacao;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sac and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // When offline, only a message is shown: the buttons stay enabled and no service
            // starts.
            if(isOnline()) {
                // Show a progress spinner, and kick off a background task to
                // perform the user sac attempt.
                showProgress(true);
                CriaServiceHttp(Reclamacao.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    public void CancelarSac(View view)
    {
        // Fecha activity
        this.finish();
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_SAC".equals(actionName)) {
                showProgress(false);
                String response = intent.getStringExtra("HttpResult");
                // An empty result counts as failure. A null result passes this test but makes the
                // JSONObject constructor throw, so it also ends in the generic error message.
                if (!"".equals(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);

                        String message_response = obj.getString("message");

                        // OK closes the screen. REDIRECT saves server data from the reply through
                        // Utils.salvarDadosServidor and asks the user to retry without resending.
                        // MIGRANDO shows the reply's motivo, or a default text when it is absent.
                        // A missing "message" key throws and lands in the catch.
                        if (message_response.equals("OK")) {
                            ShowToastMessage("Mensagem enviada com sucesso");
                            finish();
                        } else if (message_response.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), obj);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message_response.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";

                            if(obj.has("motivo"))
                                motivo = obj.getString("motivo");

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }
                        else {
                            ShowToastMessage("Erro ao enviar mensagem");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar mensagem");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar mensagem");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(actionName)) {
                VerificaArmadoDesarmado();
            }
        }
    }
}
