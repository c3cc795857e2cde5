/*
 * Lets the user set a new mobile password (tipoSenha 0) or a new coação password (tipoSenha 1)
 * through the server. EnviarSenha validates the typed value and CriaServiceHttp hands the request
 * to HttpService. HttpReceiver, registered in onCreate and unregistered in onDestroy, handles the
 * reply broadcast. A successful mobile change reopens this screen in coação mode, passing along
 * the new mobile password, so both passwords are set in order. A successful coação change goes to
 * MainActivity in a fresh task, and back navigation only works in mobile mode.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class TrocarSenhaActivity extends BaseAlarmeActivity  {

    private int tipoSenha; // 0 = mobile, 1 = coacao
    /**
     * Only supplied when tipoSenha is 1, by the mobile step, and used to reject a coação password
     * equal to it.
     */
    private String senhaMobile;
    private View mProgressView; // ProgressBar de requisição
    private TextView mLabelTrocarSenha;
    private View mNovaSenha;
    private View mButtonEnviarSenha;
    public HttpReceiver mHttpReceiver; // Verifica o retorna da requisição
    private int numTentativas = 0;
    private String token;
    /**
     * token and idEmpresa are filled from preferences just before each request and stay null when
     * those keys are absent.
     */
    private String idEmpresa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipoSenha = getIntent().getIntExtra("tipoSenha", 0);
        senhaMobile = getIntent().getStringExtra("senhaMobile");

        mNovaSenha = findViewById(R.id.nova_senha);
        mButtonEnviarSenha = findViewById(R.id.enviar_button);
        mProgressView = findViewById(R.id.trocar_senha_progress);
        mLabelTrocarSenha = (TextView) findViewById(R.id.label_trocar_senha);

        if (tipoSenha == 1) {
            mLabelTrocarSenha.setText("Informe a nova senha de coação");
        }

        // Registered on the local broadcast manager, so only broadcasts sent inside the app reach
        // it; onDestroy removes it.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_trocar_senha;
    }

    @Override
    protected void AcaoModal(int identificador) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering happens in onDestroy rather than onStop, so a reply that arrives while the
        // screen is stopped is still handled.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch(IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Takes the clicked View, whose window token is used to hide the soft keyboard before
     * validation.
     */
    public void EnviarSenha(View view) {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        boolean cancel = false;
        View focusView = null;

        View novaSenha = findViewById(R.id.nova_senha);

        EditText editNovaSenha = (EditText) novaSenha;

        // Checks run in order: empty, then shorter than 4, then, in coação mode, equal to the
        // mobile password; for example, "12" gets the length error, and "1234" with senhaMobile
        // "1234" gets the "different password" error. Longer values are not rejected.
        if (TextUtils.isEmpty(editNovaSenha.getText().toString())) {
            editNovaSenha.setError("Este campo é obrigatório");
            focusView = novaSenha;
            cancel = true;
        } else if (editNovaSenha.getText().toString().length() < 4) {
            editNovaSenha.setError("A senha deve conter 4 dígitos");
            focusView = novaSenha;
            cancel = true;
        } else if (tipoSenha == 1) {
            if (senhaMobile.equals(editNovaSenha.getText().toString())) {
                editNovaSenha.setError("Por favor insira uma senha diferente");
                focusView = novaSenha;
                cancel = true;
            }
        }

        if (cancel) {
            // focusView is always set whenever cancel is true, so the field with the error takes
            // focus.
            focusView.requestFocus();
        } else if (isOnline()) {
            // Input is locked and the progress view shown until HttpReceiver gets the reply.
            showProgress(true);
            CriaServiceHttp(editNovaSenha.getText().toString());
        }
        else {
            this.ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the HttpService request with the chosen mode and new password; the reply comes back
     * as a RECEIVE_HTTP_TROCAR_SENHA broadcast.
     */
    private void CriaServiceHttp(String pSenha)
    {
        if(appPreferences.contains("token")){
            token = appPreferences.getString("token","");
        }
        if (appPreferences.contains("idEmpresa")) {
            idEmpresa = appPreferences.getString("idEmpresa", "");
        }
        Intent sentHttpBroadcast = new Intent(getApplicationContext(), HttpService.class);
        // The action tells HttpService which request this is, and it decides the reply action
        // HttpReceiver filters on.
        sentHttpBroadcast.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_TROCAR_SENHA");
        sentHttpBroadcast.putExtra("Url", "https://mobile.alarme.example/mobile/trocarSenhaMobile");
        sentHttpBroadcast.putExtra("Host", "10.0.0.151");
        sentHttpBroadcast.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        sentHttpBroadcast.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        sentHttpBroadcast.putExtra("idEmpresa", idEmpresa);
        sentHttpBroadcast.putExtra("token", token);
        sentHttpBroadcast.putExtra("tipoSenha", tipoSenha);
        sentHttpBroadcast.putExtra("senha", pSenha);
        getApplicationContext().startService(sentHttpBroadcast);
    }

    private void showProgress(boolean show) {
        // The button stops taking clicks and the field is disabled while a request is pending,
        // which blocks duplicate submissions.
        mButtonEnviarSenha.setClickable(!show);
        mNovaSenha.setEnabled(!show);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    // BroadcastReceiver para a Receber informação do retorno do servidor
    private class HttpReceiver extends BroadcastReceiver
    {

        /**
         * Handles the server reply: it hides progress, parses the JSON "message", and branches on
         * OK, REDIRECT, MIGRANDO or anything else.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA".equals(action)) {

                // Progress is hidden first, so every outcome below re-enables the input.
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");


                // An empty result counts as failure; a null result passes this check, and new
                // JSONObject then throws into the catch, which shows the same error.
                if (!"".equals(httpResult)) {

                    try {

                        JSONObject jsonObject = new JSONObject(httpResult);

                        String retorno = jsonObject.getString("message");

                        if (retorno.equals("OK")) {
                            if (tipoSenha == 0) {
                                // In mobile mode the server returns the new mobile password in
                                // "senha", which the coação step needs for its comparison.
                                String novaSenhaMobile = jsonObject.getString("senha");

                                Intent alterarSenhaActivity = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                                alterarSenhaActivity.putExtra("senhaMobile", novaSenhaMobile);
                                alterarSenhaActivity.putExtra("tipoSenha", 1);
                                alterarSenhaActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(alterarSenhaActivity);
                                // finish closes the mobile step, so the coação step replaces it.
                                finish();
                            } else {
                                TrocarSenhaActivity.this.ShowToastMessage("Senha alterada com sucesso!");
                                Intent login = new Intent(getApplicationContext(), MainActivity.class);
                                // Clearing the task removes the whole password flow from the back
                                // stack.
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(login);
                                finish();
                            }

                        } else if(retorno.equals("REDIRECT")){
                            // On REDIRECT the server data in the reply is saved through Utils, and
                            // the user is asked to send again.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            TrocarSenhaActivity.this.ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (retorno.equals("MIGRANDO")) {
                            String message = "No momento seu acesso está indisponível";
                            // A "motivo" from the server replaces the default unavailable message.
                            if(jsonObject.has("motivo")){
                                message = jsonObject.getString("motivo");
                            }
                            TrocarSenhaActivity.this.ShowToastMessage(message);
                            System.out.println(message);
                        } else {
                            TrocarSenhaActivity.this.ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                        }

                    } catch (Exception e) {
                        TrocarSenhaActivity.this.ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }
                else {
                    TrocarSenhaActivity.this.ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        if (tipoSenha == 0) {
            super.onBackPressed();
            return;
        }
    }
}
