/*
 * Requests the active account's plan once in onCreate through HttpService and renders the reply as
 * text. HttpReceiver gets the reply as a local broadcast and, on the other action it listens to,
 * refreshes the armed/disarmed state. The request uses the session fields idEmpresa and idConta.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the plan of the active account, fetched from /mobile/plano.
 */
public class PlanoActivity extends DrawerActivity {
    private TextView textoPlano;
    private View planoProgress;
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_plano;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textoPlano = findViewById(R.id.texto_plano);
        planoProgress = findViewById(R.id.plano_progress);

        VerificaArmadoDesarmado();

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // Registered before the request below is sent, so the reply cannot arrive with no
            // receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter(HttpService.RECEIVE_HTTP_PLANO));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO"));
        }

        // One request per creation of the screen; offline, the progress is hidden and a toast
        // shown, with no retry here.
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(HttpService.ACTION_SEND_HTTP_PLANO);
            intent.putExtra("Url", Constants.URL_SOMASEG_PLANO);
            intent.putExtra("Host", Constants.HOST);
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            // The session fields; both are "" if the session was never stored.
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            getApplicationContext().startService(intent);
        } else {
            planoProgress.setVisibility(View.GONE);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; nulling the field records that no receiver is
        // registered any more.
        if (mHttpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
            mHttpReceiver = null;
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HttpService.RECEIVE_HTTP_PLANO.equals(intent.getAction())) {
                // Hidden for every reply, including errors.
                planoProgress.setVisibility(View.GONE);
                try {
                    JSONObject resposta = new JSONObject(intent.getStringExtra("HttpResult"));
                    String message = resposta.getString("message");
                    if (message.equals("OK")) {
                        JSONObject plano = resposta.getJSONObject("plano");
                        // Values appear as the server sends them. With valor "99,90" and
                        // diaVencimento "10" the text reads "...\nValor: 99,90\nVencimento: dia
                        // 10\n", followed by one bullet line per service.
                        StringBuilder texto = new StringBuilder(plano.getString("nome")).append("\n")
                                .append(plano.getString("descricao"))
                                .append("\nValor: ").append(plano.getString("valor"))
                                .append("\nVencimento: dia ").append(plano.getString("diaVencimento")).append("\n");
                        // A missing servicos array throws before setText, so the text stays as it
                        // was and the error toast appears.
                        JSONArray servicos = plano.getJSONArray("servicos");
                        for (int i = 0; i < servicos.length(); i++) {
                            texto.append("\n• ").append(servicos.getString(i));
                        }
                        textoPlano.setText(texto);
                    } else if (message.equals("REDIRECT")) {
                        // The reply goes to Utils.salvarDadosServidor and the user is asked to
                        // retry; the request is not re-sent here.
                        Utils.salvarDadosServidor(getApplicationContext(), resposta);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                    } else if (message.equals("MIGRANDO")) {
                        // Uses the server's motivo text when the reply has one, otherwise a fixed
                        // message.
                        ShowToastMessage(resposta.has("motivo") ? resposta.getString("motivo") : "No momento seu acesso está indisponível");
                    } else {
                        ShowToastMessage("Erro ao carregar o plano");
                    }
                } catch (Exception e) {
                    // A missing field, malformed JSON or absent HttpResult all end here.
                    ShowToastMessage("Erro ao carregar o plano");
                }
            } else {
                // Only two actions are registered, so anything else is the armed/disarmed notice.
                VerificaArmadoDesarmado();
            }
        }
    }
}
