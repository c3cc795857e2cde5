/*
 * Asks for a phone number and sends it through HttpService to request a token; on success it
 * stores the token and moves on to CodeActivity. EnviarToken validates the field and starts the
 * request. HttpReceiver, registered in onCreate and removed in onDestroy, handles the
 * RECEIVE_HTTP_TOKEN broadcast by reading the message field of the JSON reply. The number is kept
 * in the telefone field, so a REDIRECT reply can resend the same request without the user.
 * showProgress is switched on before each send and off when each reply arrives.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class TokenActivity extends AppCompatActivity {

    private View mTelefoneToken;
    private View mButtonEnviarLogin;
    private View mProgressView;
    public HttpReceiver mHttpReceiver;
    /**
     * Last number submitted, read by CriaServiceHttp. It is reset to empty at the start of each
     * attempt and set only after validation passes.
     */
    private String telefone = "";
    /**
     * Tray preferences store, where SalvaToken writes the token under the key token.
     */
    private AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);

        appPreferences = new AppPreferences(getApplicationContext());

        mTelefoneToken = findViewById(R.id.telefone_token);
        mButtonEnviarLogin = findViewById(R.id.enviar_solicitacao);
        mProgressView = findViewById(R.id.token_progress);

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TOKEN" );
            LocalBroadcastManager.getInstance(this).registerReceiver( mHttpReceiver, intentFilter );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public void EnviarToken(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        telefone = "";
        EditText telefone_view = findViewById(R.id.telefone_token);

        boolean cancel = false;
        View focusView = null;

        // Rejects empty input and anything under 11 characters, so a 10-digit entry without area
        // code fails. Longer input and non-digit characters are not rejected here.
        if (TextUtils.isEmpty(telefone_view.getText().toString())) {
            telefone_view.setError("Este campo é obrigatório");
            focusView = telefone_view;
            cancel = true;
        } else if (telefone_view.getText().toString().length() < 11) {
            telefone_view.setError("O campo deve possuir 11 dígitos com DDD. Exemplo: 67999999999");
            focusView = telefone_view;
            cancel = true;
        }


        if (cancel) {
            // Houve erro, codigo abaixo colocara o focus(foco) no campo que tem errado.
            focusView.requestFocus();
        } else if (isOnline()) {
            showProgress(true);
            telefone = telefone_view.getText().toString();
            CriaServiceHttp();
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }


    }

    /**
     * Counts as online only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Takes no parameters because it reads telefone, which lets the REDIRECT branch resend the
     * last number unchanged once new server data is saved.
     */
    private void CriaServiceHttp() {
        Intent serviceIntent = new Intent(getApplicationContext(), HttpService.class);
        serviceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_TOKEN");
        serviceIntent.putExtra("Url", "https://mobile.portal.example/mobile/getToken");
        serviceIntent.putExtra("Host", "10.0.0.151");
        serviceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        serviceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        serviceIntent.putExtra("telefone", telefone);
        getApplicationContext().startService(serviceIntent);
    }

    //Dados salvos acessiveis em todas as activities
    public boolean SalvaToken(JSONObject jsonResult) {
        // Returns false when the reply has no token to read, so the caller can clear server data
        // instead of moving on.
        try {
            appPreferences.put("token", jsonResult.getString("token"));
            return true;
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            return false;
        }
    }

    private void showProgress(final boolean show) {
        // The button is only made non-clickable, not disabled, while the phone field is disabled.
        mButtonEnviarLogin.setClickable(!show);
        mTelefoneToken.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String text) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TOKEN".equals(action)) {
                // Clears the progress state on every reply; the REDIRECT branch turns it back on
                // when it resends.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if (!"".equals(result)) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        String httpMessage = jsonResult.getString("message");
                        // OK moves on to CodeActivity only if the token was saved. If saving
                        // fails, it calls Utils.limparDadosServidor and stays on this screen
                        // without a toast.
                        if (httpMessage.equals("OK")) {
                            if (SalvaToken(jsonResult)) {
                                Intent activityCodeIntent = new Intent(getApplicationContext(), CodeActivity.class);
                                startActivity(activityCodeIntent);
                                finish();
                            } else {
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (httpMessage.equals("REDIRECT")) {
                            // On REDIRECT the new server data is saved and the same number is sent
                            // again automatically. If saving fails, the user is told and
                            // Utils.limparDadosServidor is called.
                            if (Utils.salvarDadosServidor(getApplicationContext(), jsonResult)) {
                                showProgress(true);
                                CriaServiceHttp();
                            } else {
                                ShowToastMessage("Falha ao tentar ativar telefone");
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (httpMessage.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonResult.has("motivo")) {
                                motivo = jsonResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            // Any other message is read as an invalid number.
                            ShowToastMessage("Número de telefone inválido");
                            System.out.println("Número de telefone inválido");
                            Utils.limparDadosServidor(getApplicationContext());
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing message field ends here, as does an empty
                        // result below; both paths call Utils.limparDadosServidor.
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());
                        Utils.limparDadosServidor(getApplicationContext());
                    }
                } else {
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                    Utils.limparDadosServidor(getApplicationContext());
                }
            }
        }
    }
}
