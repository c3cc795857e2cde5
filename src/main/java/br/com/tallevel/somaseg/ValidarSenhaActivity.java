/*
 * Asks for the current password before the user may change it. EnviarSenha checks the field and
 * connectivity, shows progress and starts HttpService with the password and stored credentials;
 * the reply arrives as a local broadcast to HttpReceiver, registered in onCreate and unregistered
 * in onDestroy. The receiver hides progress and branches on the reply's "message": OK opens
 * TrocarSenhaActivity, REDIRECT stores redirection data, MIGRANDO shows a reason, ERRO counts
 * failed attempts and logs out on the third, and anything else clears the redirection data.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ValidarSenhaActivity extends BaseAlarmeActivity {
    private View mProgressView;
    private View mSenhaAtual;
    private View mButtonEnviarSenha;
    public HttpReceiver mHttpReceiver;

    /**
     * Counts ERRO replies since the last OK. It lives only in this instance and is not saved in
     * the Bundle, so a recreated activity starts again at 0.
     */
    private int numTentativas = 0;

    /**
     * Refreshed from preferences on each send; if a key is absent, the value from an earlier send
     * is kept, or null on the first one.
     */
    private String idEmpresa;
    private String token;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_validar_senha;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSenhaAtual = findViewById(R.id.senha_atual);
        mButtonEnviarSenha = findViewById(R.id.enviar_button);
        mProgressView = findViewById(R.id.validar_senha_progress);

        // Only replies broadcast locally with this action reach onReceive.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failed unregister is only logged, and the field then stays set.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void AcaoModal(int status) {

    }

    /**
     * The view passed in supplies the window token used to hide the keyboard before validating.
     */
    public void EnviarSenha(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        boolean cancel = false;
        View focusView = null;
        EditText mEditSenha = (EditText) findViewById(R.id.senha_atual);
        // Only an empty field is rejected; a password made only of spaces passes and is sent.
        if(TextUtils.isEmpty(mEditSenha.getText().toString())) {
            mEditSenha.setError("Este campo é obrigatório");
            focusView = mEditSenha;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // When offline only a toast is shown, so the inputs stay enabled and no reply is
            // awaited.
            if (isOnline()) {
                showProgress(true);
                CriaServiceHttp(mEditSenha.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends the typed password together with the token and idEmpresa read from preferences. The
     * service is started on the application context, so the reply can arrive after this activity
     * is gone.
     */
    private void CriaServiceHttp(String senha){
        if(appPreferences.contains("token")){token = appPreferences.getString("token", "");}
        if(appPreferences.contains("idEmpresa")){idEmpresa = appPreferences.getString("idEmpresa", "");}

        Intent shttp = new Intent(getApplicationContext(), HttpService.class);
        shttp.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_VALIDAR_SENHA");
        shttp.putExtra("Url", "https://mobile.servidor.example/mobile/validaSenhaMobile");
        shttp.putExtra("Host", "10.0.0.151");
        shttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        shttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        shttp.putExtra("idEmpresa",idEmpresa);
        shttp.putExtra("token",token);
        shttp.putExtra("senha", senha);
        getApplicationContext().startService(shttp);
    }


    /**
     * While shown, the button stops taking clicks and the password field is disabled; each reply
     * path calls this with false first, so the inputs are enabled again.
     */
    private void showProgress(final boolean show) {
        mButtonEnviarSenha.setClickable(!show);
        mSenhaAtual.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA".equals(intent.getAction())) {
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                // A null or empty reply is handled like an unknown message: a toast, then the
                // redirection data is cleared.
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject obj = new JSONObject(result);
                        String message = obj.getString("message");
                        System.out.println(obj.toString());
                        // On success the counter is reset, TrocarSenhaActivity opens with
                        // tipoSenha 0 and CLEAR_TOP, and this screen finishes.
                        if(message.equals("OK")){
                            numTentativas = 0;
                            Intent intentTrocarSenha = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                            intentTrocarSenha.putExtra("tipoSenha",0);
                            intentTrocarSenha.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentTrocarSenha);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), obj);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (obj.has("motivo")) {
                                motivo = obj.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else if (message.equals("ERRO")){
                            // Após 3 senhas incorretas, limpa os dados e encerra a sessão
                            numTentativas++;
                            // For example, the first and second ERRO only show a toast; the third
                            // clears the alarm and inspector data and calls Logout.
                            if(numTentativas >= 3){
                                ApagarInfoAlarme();
                                ApagarInfoInspetor();
                                Logout();
                            }else{
                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                            }
                        } else {
                            ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                            Utils.limparDadosServidor(getApplicationContext());
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                        System.out.println(e.getMessage());
                        Utils.limparDadosServidor(getApplicationContext());
                    }
                }else{
                    ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                    Utils.limparDadosServidor(getApplicationContext());
                }
            }
        }
    }
}
