/*
 * Activates the app with an access code typed through a ###-### mask, then chains up to three
 * background HTTP requests before moving on to the password screen. EnviarCode starts the code
 * check through HttpService, and the inner HttpReceiver handles the reply broadcasts. On success
 * it saves the code, gets a Pushy device token when none is stored, sends the registration, starts
 * two services and a repeating alarm, and finally loads the accounts. The fields token, idEmpresa
 * and registration_Id are filled by earlier steps and read by later requests, so the steps must
 * run in that order. Failures either remove only the code or wipe all preferences and return to
 * TokenActivity.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request state lives in fields rather than being passed along, because each reply arrives later
 * in HttpReceiver and must rebuild the next request from what earlier steps stored.
 */
public class CodeActivity extends AppCompatActivity {
    private AppPreferences appPreferences;
    private View mCode;
    private View mButtonEnviarCode;
    private View mProgressView;
    private View mFormCode;
    private View mProgressPushy;
    private ProgressDialog progressDialog;
    public HttpReceiver mHttpReceiver;
    /**
     * Reset at the start of every attempt and filled only after the field passes validation and a
     * network is up, so a failed attempt never resends an older code.
     */
    private String code = "";
    /**
     * Copy of the stored token taken when the code request is built; the registration and account
     * requests reuse it instead of reading preferences again.
     */
    private String token;
    /**
     * Comes either from the preferences in VerificaRegistration or from Pushy.register in the
     * background task, and is sent with the registration and account requests.
     */
    private String registration_Id;
    /**
     * Decided once in onCreate. When false, a successful code check goes through Pushy
     * registration first; when true, it skips straight to starting services and loading accounts.
     */
    private boolean temRegistro = false;
    /**
     * Set from the code reply in SalvaCode and sent with the registration request; removeCode
     * empties it.
     */
    private String idEmpresa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        appPreferences = new AppPreferences(getApplicationContext());
        // A screen recreated while a request is pending gets its reply too, and closes this one.
        progressDialog = new ProgressDialog(this);

        mCode = (EditText) findViewById(R.id.code_ativacao);
        ((EditText) mCode).addTextChangedListener(new MaskWatcher("###-###"));

        mButtonEnviarCode = findViewById(R.id.enviar_code);

        mProgressView = findViewById(R.id.code_progress);
        mFormCode = findViewById(R.id.login_form_code);
        mProgressPushy = findViewById(R.id.pushy_code_progress);

        // One receiver instance is registered for all three reply actions, so onReceive dispatches
        // on the action string. The single unregisterReceiver call in onDestroy removes all three
        // registrations at once.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filterHttp = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CODE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterHttp);

            IntentFilter filterHttpReg = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_REGISTRATION");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterHttpReg);

            IntentFilter filterHttpGetAccounts = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterHttpGetAccounts);
        }

        // Besides returning the flag, VerificaRegistration copies a stored non-empty registration
        // into registration_Id, which the account request later sends.
        if (VerificaRegistration()) {
            temRegistro = true;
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
                // The field is nulled only after a successful unregister; an IllegalStateException
                // is logged and the reference is kept.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Hides the keyboard using the clicked view's window token, then rejects an empty field by
     * setting an error on it and focusing it. Only when the field has text and a network is
     * connected does it show a dialog that an outside touch cannot close and send the code;
     * offline it shows a toast and sends nothing.
     */
    public void EnviarCode(View view) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        code = "";

        boolean cancel = false;
        View focusView = null;

        mCode = findViewById(R.id.code_ativacao);

        if (TextUtils.isEmpty(((EditText) mCode).getText().toString())) {
            ((EditText) mCode).setError("Este campo é obrigatório");
            focusView = mCode;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if (isOnline()) {
                // A fresh dialog is built for each attempt; every reply path dismisses whichever
                // dialog this field holds at that moment.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Validando código de acesso");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // The text is sent as it appears in the field, including any characters the mask
                // inserted.
                code = ((EditText) mCode).getText().toString();

                CriaServiceHttp();
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, hence the null check
     * before asking whether it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null && net.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the code-validation request: the SEND_HTTP_CODE action selects the request in
     * HttpService, and the extras carry the endpoint, host, credentials, stored token and typed
     * code. A missing "token" key leaves the token empty.
     */
    private void CriaServiceHttp() {
        String token = "";
        if (appPreferences.contains("token")) {
            token = appPreferences.getString("token", "");
        }

        Intent mIntentService;
        mIntentService = new Intent(getApplicationContext(), HttpService.class);
        mIntentService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CODE");
        mIntentService.putExtra("Url", "https://mobile.portal.example/mobile/validaCode");
        mIntentService.putExtra("Host", "10.0.0.151");
        mIntentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mIntentService.putExtra("token", token);
        mIntentService.putExtra("code", code);

        // Stored so that CriaServiceHttpRegistration and obtemInformacoesContas send the same
        // token later; a REDIRECT reply calls this method again and refreshes it.
        this.token = token;

        getApplicationContext().startService(mIntentService);
    }

    /**
     * Must run after a successful code reply and after registration_Id is set, because it reads
     * idEmpresa from SalvaCode, the token from CriaServiceHttp and the device token.
     */
    private void CriaServiceHttpRegistration() {
        Intent mIntentService;
        mIntentService = new Intent(getApplicationContext(), HttpService.class);
        mIntentService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_REGISTRATION");
        mIntentService.putExtra("Url", "https://mobile.portal.example/mobile/registration");
        mIntentService.putExtra("Host", "10.0.0.151");
        mIntentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mIntentService.putExtra("idEmpresa", idEmpresa);
        mIntentService.putExtra("token", token);
        mIntentService.putExtra("registrationId", registration_Id);

        getApplicationContext().startService(mIntentService);
    }

    /**
     * Writes code, idEmpresa and logado=1 in that order. A missing key makes getString throw
     * partway through, so a reply with "code" but no "idEmpresa" leaves "code" stored and returns
     * false; the caller then clears server data and tells the user.
     */
    public boolean SalvaCode(JSONObject response) {
        try {
            appPreferences.put("code", response.getString("code"));
            appPreferences.put("idEmpresa", response.getString("idEmpresa"));
            appPreferences.put("logado", 1);

            idEmpresa = response.getString("idEmpresa");
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Removes the three keys written by SalvaCode, but only when "code" is present. idEmpresa is
     * emptied in either case, so a later registration retry sends an empty value.
     */
    public boolean removeCode() {
        try {
            if (appPreferences.contains("code")) {
                appPreferences.remove("code");
                appPreferences.remove("idEmpresa");
                appPreferences.remove("logado");
            }
            idEmpresa = "";
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao remover code");
            System.out.println("Houve um erro ao remover code");
            System.out.println(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Persists the device token so that on the next launch VerificaRegistration finds it and the
     * Pushy step is skipped.
     */
    public boolean SalvaRegistration() {
        try {
            appPreferences.put("registration", registration_Id);
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao salvar registration");
            System.out.println("Houve um erro ao salvar registration");
            System.out.println(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Stores the whole "contas" array as a string and makes index 0 the active account, copying
     * its feature flags into separate keys. Any missing key or non-numeric number string throws,
     * which is caught, leaving earlier keys written and returning false. For example, with two
     * accounts, "Contas" holds both while nomeConta and the flags come from the first. An empty
     * array returns true with only indexContaAtiva, fromLogin and "Contas" written.
     */
    public boolean SalvaDadosContas(JSONObject response) {
        try {
            // These two are written before any parsing, so they are present even when parsing
            // later fails.
            appPreferences.put("indexContaAtiva", 0);
            appPreferences.put("fromLogin", 1);

            JSONArray contas = response.getJSONArray("contas");
            appPreferences.put("Contas", contas.toString());

            if (contas.length() > 0) {
                JSONObject conta = contas.getJSONObject(0);

                appPreferences.put("nomeConta", conta.getString("nomeConta"));
                appPreferences.put("idConta", conta.getString("idConta"));
                appPreferences.put("temMakaw", conta.getInt("temMakaw"));
                appPreferences.put("temPanico", conta.getInt("temPanico"));
                appPreferences.put("temCamera", conta.getInt("temCamera"));
                appPreferences.put("temOs", conta.getInt("temOs"));
                appPreferences.put("temHistorico", conta.getInt("temHistorico"));
                appPreferences.put("temBoleto", conta.getInt("temBoleto"));
                appPreferences.put("temSac", conta.getInt("temSac"));
                appPreferences.put("temPlano", conta.getInt("temPlano"));
                appPreferences.put("temAutomacao", conta.getInt("temAutomacao"));
                appPreferences.put("temPgm", conta.getInt("temPgm"));
                appPreferences.put("temComercial", conta.getInt("temComercial"));
                appPreferences.put("temEmergencia", conta.getInt("temEmergencia"));
                appPreferences.put("temPaneVeicular", conta.getInt("temPaneVeicular"));
                appPreferences.put("temEntradaSegura", conta.getInt("temEntradaSegura"));
                appPreferences.put("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                appPreferences.put("temContrato", conta.getInt("temContrato"));
                appPreferences.put("pushAtiva", conta.getInt("pushAtiva"));
                appPreferences.put("temProvidencia", conta.getInt("temProvidencia"));
                appPreferences.put("temUsuario", conta.getInt("temUsuario"));
                appPreferences.put("temZona", conta.getInt("temZona"));
                appPreferences.put("temFoto", conta.getInt("temFoto"));
                appPreferences.put("moduloAutomacao", conta.getString("moduloAutomacao"));

                // Only the first partition becomes current. "particoes" must exist even when
                // empty, otherwise getJSONArray throws and the method returns false.
                JSONArray particoes = conta.getJSONArray("particoes");
                if (particoes.length() > 0) {
                    appPreferences.put("ParticoesContaAtual", particoes.toString());

                    JSONObject particao = particoes.getJSONObject(0);
                    appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                    appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                    // armadoDesarmado arrives as a string; Integer.parseInt turns "1" into 1, and
                    // a non-numeric value throws into the catch below.
                    appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));

                    // Optional field: when it is absent the count is stored as 0, so readers never
                    // find the key missing.
                    if (particao.has("quantidadeUsuarioParticao")) {
                        appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                    } else {
                        appPreferences.put("quantidadeUsuarioParticao", 0);
                    }
                }

                // "cameras" is required, but CamerasContaAtual is only written when the array has
                // entries, so with no cameras the key keeps whatever value it had before.
                JSONArray cameras = conta.getJSONArray("cameras");
                if (cameras.length() > 0) {
                    appPreferences.put("CamerasContaAtual", cameras.toString());
                }
            }
        } catch(Exception e) {
            System.out.println(e.getMessage());
            System.out.println("Erro ao salvar dados da conta: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * When offline, no request is sent; the progress dialog closes and the toast tells why.
     */
    private void obtemInformacoesContas() {
        // Last request of the chain, also resent after a REDIRECT. It reuses the token and
        // registration_Id already held in fields.
        if (isOnline()) {
            Intent mIntentService;
            mIntentService = new Intent(getApplicationContext(), HttpService.class);
            mIntentService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            mIntentService.putExtra("Url", "https://mobile.portal.example/mobile/getAccounts");
            mIntentService.putExtra("Host", "10.0.0.151");
            mIntentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntentService.putExtra("token", token);
            mIntentService.putExtra("registrationId", registration_Id);
            mIntentService.putExtra("aplicativoPortal", "MasterSecurity");

            getApplicationContext().startService(mIntentService);
        } else {
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    // Handles the HTTP results for code validation, device registration and account loading
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reply to the code check. Every branch that ends the flow dismisses the dialog; only
            // OK and REDIRECT keep it open for the next request.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CODE".equals(action)) {
                JSONObject json;

                String result = intent.getStringExtra("HttpResult");

                // An empty result is treated as a transport failure and handled by the else branch
                // below, which clears server data.
                if (!"".equals(result)) {
                    try {
                        json = new JSONObject(result);

                        String message = json.getString("message");

                        if (message.equals("OK")) {
                            if (SalvaCode(json)) {
                                // Without a stored registration the chain goes through the Pushy
                                // task, which sends the registration request. Otherwise it goes
                                // straight to the same steps the registration OK branch runs.
                                if (!temRegistro) {
                                    new registerForPushNotificationsAsync().execute();
                                } else {
                                    // The running-service checks keep a second start intent from
                                    // being sent to a service that is already active.
                                    if (!isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                        Intent mIntentService = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                        startService(mIntentService);
                                    }

                                    if (!isMyServiceRunning(InformacoesContaService.class)) {
                                        Intent mIntentService = new Intent(getApplicationContext(), InformacoesContaService.class);
                                        startService(mIntentService);
                                    }

                                    CreateAlarme();

                                    obtemInformacoesContas();
                                }
                            } else {
                                progressDialog.dismiss();
                                ShowToastMessage("Falha ao validar código, tente novamente");
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (message.equals("REDIRECT")) {
                            if (Utils.salvarDadosServidor(getApplicationContext(), json)) {
                                CriaServiceHttp();
                            } else {
                                progressDialog.dismiss();
                                ShowToastMessage("Falha ao tentar realizar login");
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (message.equals("MIGRANDO")) {
                            progressDialog.dismiss();
                            String motivoMigracao = "No momento seu acesso está indisponível";

                            if (json.has("motivo")) {
                                motivoMigracao = json.getString("motivo");
                            }

                            ShowToastMessage(motivoMigracao);
                            System.out.println(motivoMigracao);
                        } else {
                            progressDialog.dismiss();
                            Utils.limparDadosServidor(getApplicationContext());

                            ShowToastMessage("Código inválido.");

                            if (message.equals("NOTOKEN")) {
                                removeDadosRetornaToken();
                            }
                        }

                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());

                        Utils.limparDadosServidor(getApplicationContext());
                    }
                } else {
                    progressDialog.dismiss();
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");

                    Utils.limparDadosServidor(getApplicationContext());
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_REGISTRATION".equals(action)) {
                JSONObject json;

                String result = intent.getStringExtra("HttpResult");

                if (!"".equals(result)) {
                    try {
                        json = new JSONObject(result);

                        String message = json.getString("message");

                        // The result of SalvaRegistration is not checked, so the flow continues to
                        // the accounts even when saving the device token failed.
                        if (message.equals("OK")) {
                            SalvaRegistration();

                            if (!isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                Intent mIntentService = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                startService(mIntentService);
                            }

                            if (!isMyServiceRunning(InformacoesContaService.class)) {
                                Intent mIntentService = new Intent(getApplicationContext(), InformacoesContaService.class);
                                startService(mIntentService);
                            }

                            CreateAlarme();

                            obtemInformacoesContas();
                        } else if (message.equals("REDIRECT")) {
                            if (Utils.salvarDadosServidor(getApplicationContext(), json)) {
                                // Resends the registration with the same idEmpresa, token and
                                // device token after the redirect data is saved.
                                CriaServiceHttpRegistration();
                            } else {
                                progressDialog.dismiss();
                                ShowToastMessage("Falha ao tentar ativar code");
                                Utils.limparDadosServidor(getApplicationContext());
                                removeCode();
                            }
                        } else if (message.equals("MIGRANDO")) {
                            progressDialog.dismiss();
                            String motivoMigracao = "No momento seu acesso está indisponível";

                            if (json.has("motivo")) {
                                motivoMigracao = json.getString("motivo");
                            }

                            ShowToastMessage(motivoMigracao);
                            System.out.println(motivoMigracao);
                            // Unlike the code branch, a migration reply here also removes the
                            // saved code, so the next attempt starts from the code check again.
                            removeCode();
                        } else {
                            progressDialog.dismiss();
                            ShowToastMessage("Falha ao registrar o dispositivo");
                            System.out.println("Falha ao registrar o dispositivo");

                            removeCode();
                        }

                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(e.getMessage());

                        Utils.limparDadosServidor(getApplicationContext());
                        removeCode();
                    }
                } else {
                    progressDialog.dismiss();
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");

                    Utils.limparDadosServidor(getApplicationContext());
                    removeCode();
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(action)) {
                JSONObject json;

                String result = intent.getStringExtra("HttpResult");

                if (!"".equals(result)) {
                    try {
                        System.out.println(result);

                        // Dismissed before parsing, because every outcome of this branch either
                        // leaves the screen or shows a toast.
                        progressDialog.dismiss();

                        json = new JSONObject(result);
                        String message = json.getString("message");

                        // Success with saved accounts opens the password screen with tipoSenha 0.
                        // Any failure instead wipes everything through removeDadosRetornaToken.
                        if (message.equals("OK")) {
                            if (SalvaDadosContas(json)) {
                                Intent it2 = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                                it2.putExtra("tipoSenha", 0);
                                // These flags start a new task and clear the existing one, so Back
                                // cannot return to this activity; finish closes it as well.
                                it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(it2);
                                finish();
                            } else {
                                ShowToastMessage("Não foi possível realizar o login.");
                                removeDadosRetornaToken();
                            }
                        } else if (message.equals("REDIRECT")) {
                            if (Utils.salvarDadosServidor(getApplicationContext(), json)) {
                                obtemInformacoesContas();
                            } else {
                                ShowToastMessage("Falha ao tentar obter os dados da conta");
                                removeDadosRetornaToken();
                            }
                        } else if (message.equals("MIGRANDO")) {
                            String motivoMigracao = "No momento seu acesso está indisponível";

                            if (json.has("motivo")) {
                                motivoMigracao = json.getString("motivo");
                            }

                            ShowToastMessage(motivoMigracao);
                            System.out.println(motivoMigracao);
                            removeDadosRetornaToken();
                        } else {
                            removeDadosRetornaToken();
                        }
                    } catch(Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Não foi possível validar o código. Tente novamente!");
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao validar o código (Exception)");
                        removeDadosRetornaToken();
                    }
                } else {
                    progressDialog.dismiss();
                    ShowToastMessage("Não foi possível validar o código. Tente novamente!");
                }
            }
        }
    }

    /**
     * Full reset: clears every stored key, stops both background services, and opens TokenActivity
     * in a cleared task before finishing this one.
     */
    private void removeDadosRetornaToken()
    {
        // clear removes every key, including token and registration, so the next run starts
        // without them.
        appPreferences.clear();

        if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
            Intent mIntentService = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
            stopService(mIntentService);
        }

        if (isMyServiceRunning(InformacoesContaService.class)) {
            Intent mIntentService = new Intent(getApplicationContext(), InformacoesContaService.class);
            stopService(mIntentService);
        }

        Intent it = new Intent(getApplicationContext(), TokenActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);

        finish();
    }

    /**
     * Compares fully qualified class names against the running services that ActivityManager
     * reports, with Integer.MAX_VALUE as the count so the list is not cut short.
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
     * Pushy.register does network I/O, so it runs on the background thread. registration_Id is
     * written there and read in onPostExecute on the main thread. On failure, no registration
     * request is sent, the stored code is removed and the user sees the exception text.
     */
    private class registerForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                String deviceToken = Pushy.register(getApplicationContext());

                System.out.println("Registration id: " + deviceToken);
                registration_Id = deviceToken;
            } catch (Exception exc) {
                return exc;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            if (exc != null) {
                Toast.makeText(getApplicationContext(), "Falha ao registrar o serviço de notificação:" + exc.toString(), Toast.LENGTH_LONG).show();

                // Restores the input form in case it was disabled, in addition to closing the
                // dialog.
                showProgress(false);
                progressDialog.dismiss();
                removeCode();
                return;
            }

            CriaServiceHttpRegistration();
        }
    }

    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrB;

    // Schedules a repeating 30-second background check alarm, only once per activity
    private void CreateAlarme() {
        if (alarmMgrB == null) {
            alarmMgrB = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND");
            // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent. Setting an
            // alarm with a matching intent replaces the earlier one, so another instance of this
            // activity does not add a second alarm.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first trigger is now, on the elapsed-realtime clock, which also wakes the
            // device; it then repeats every 30000 ms, that is 30 s.
            alarmMgrB.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    30000, alarmIntent);
        }
    }

    /**
     * With show true, it blocks the send button and the code field and shows the inline spinner;
     * with false, it does the reverse.
     */
    private void showProgress(final boolean show) {
        mButtonEnviarCode.setClickable(!show);
        mCode.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the whole form for the Pushy spinner and back.
     */
    private void showProgressPushy(final boolean show) {
        mFormCode.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressPushy.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A stored empty string counts as no registration, so an empty value sends the next successful
     * code check through Pushy registration again. Read errors are reported by toast and also
     * count as no registration.
     */
    public boolean VerificaRegistration() {
        boolean existe_registration = false;

        try {
            if (appPreferences.contains("registration")) {
                String registration = appPreferences.getString("registration", "");

                if (!"".equals(registration)) {
                    registration_Id = registration;
                    existe_registration = true;
                }
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - CodeActivity");
            existe_registration = false;
        }

        return existe_registration;
    }
}
