/*
 * CarregarMais sends a page request to HttpService, and HttpReceiver appends the returned events
 * and moves the page counter. It also decides whether the "Ver mais" button shows. The same
 * receiver refreshes the armed/disarmed state when that broadcast arrives. Replies other than OK
 * leave the list and the counter unchanged and only show a toast.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The event history of the account in the extras "idEmpresa" and "idConta", fetched from
 * /mobile/historico a page at a time: "contador" is the page asked for, from 0, and "Ver mais"
 * asks for the next one while the reply says there are more ("temMais" 1).
 */
public class Historico2Activity extends DrawerActivity {
    /**
     * The adapter's backing list; it is only appended to, so pages accumulate in arrival order.
     */
    private final ArrayList<String> eventos = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private View historicoProgress, buttonMais, textSemRegistros;
    /**
     * Taken from the intent extras, not from the session fields idEmpresa and idConta.
     */
    private String idEmpresaHistorico, idContaHistorico;
    /**
     * The next page to request; it is raised only after an OK reply, so a page that failed is
     * requested again on the next call.
     */
    private int contador = 0;
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_historico;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idEmpresaHistorico = getIntent().getStringExtra("idEmpresa");
        idContaHistorico = getIntent().getStringExtra("idConta");
        historicoProgress = findViewById(R.id.historico_progress);
        buttonMais = findViewById(R.id.button_mais_historico);
        textSemRegistros = findViewById(R.id.text_sem_registros_historico);
        mAdapter = new ArrayAdapter<>(this, R.layout.modal_list_item, eventos);
        ((ListView) findViewById(R.id.list_historico)).setAdapter(mAdapter);

        VerificaArmadoDesarmado();

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // Registered before the first request below, so the reply cannot arrive with no
            // receiver; both actions go to one receiver, which tells them apart by action.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter(HttpService.RECEIVE_HTTP_HISTORICO));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO"));
        }

        // Requests page 0; the View parameter is unused, so null is accepted.
        CarregarMais(null);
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

    public void CarregarMais(View view) {
        if (isOnline()) {
            // The button stays hidden until an OK reply with temMais 1 shows it again.
            buttonMais.setVisibility(View.GONE);
            historicoProgress.setVisibility(View.VISIBLE);

            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(HttpService.ACTION_SEND_HTTP_HISTORICO);
            intent.putExtra("Url", Constants.URL_SOMASEG_HISTORICO);
            intent.putExtra("Host", Constants.HOST);
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaHistorico);
            intent.putExtra("idConta", idContaHistorico);
            // Sent as the page number the server returns.
            intent.putExtra("contador", contador);
            getApplicationContext().startService(intent);
        } else {
            // Offline, nothing is sent and contador is unchanged.
            historicoProgress.setVisibility(View.GONE);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HttpService.RECEIVE_HTTP_HISTORICO.equals(intent.getAction())) {
                // Hidden for every reply, including errors.
                historicoProgress.setVisibility(View.GONE);
                try {
                    JSONObject resposta = new JSONObject(intent.getStringExtra("HttpResult"));
                    String message = resposta.getString("message");
                    if (message.equals("OK")) {
                        // The loop is bounded by countEventos, not by the array length. If
                        // countEventos exceeds the array, getJSONObject throws and the catch shows
                        // the error toast. The rows added before that stay in the list, and
                        // contador does not advance.
                        int countEventos = resposta.getInt("countEventos");
                        JSONArray lista = resposta.getJSONArray("eventos");
                        for (int i = 0; i < countEventos; i++) {
                            JSONObject evento = lista.getJSONObject(i);
                            // Each row shows the date and the description on two lines.
                            eventos.add(evento.getString("dataHora") + "\n" + evento.getString("descricao"));
                        }
                        // After the first OK reply contador is 1, so the next tap asks for page 1.
                        contador++;
                        mAdapter.notifyDataSetChanged();
                        // The empty-state text follows all events loaded so far, not just this
                        // page.
                        textSemRegistros.setVisibility(eventos.isEmpty() ? View.VISIBLE : View.GONE);
                        buttonMais.setVisibility(resposta.getInt("temMais") == 1 ? View.VISIBLE : View.GONE);
                    } else if (message.equals("REDIRECT")) {
                        // The reply goes to Utils.salvarDadosServidor and the user is asked to
                        // retry; the page is not re-sent here.
                        Utils.salvarDadosServidor(getApplicationContext(), resposta);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                    } else if (message.equals("MIGRANDO")) {
                        // Uses the server's motivo text when the reply has one, otherwise a fixed
                        // message.
                        ShowToastMessage(resposta.has("motivo") ? resposta.getString("motivo") : "No momento seu acesso está indisponível");
                    } else {
                        ShowToastMessage("Erro ao carregar o histórico");
                    }
                } catch (Exception e) {
                    // A missing field, malformed JSON or absent HttpResult all end here.
                    ShowToastMessage("Erro ao carregar o histórico");
                }
            } else {
                // Only two actions are registered, so anything else is the armed/disarmed notice.
                VerificaArmadoDesarmado();
            }
        }
    }
}
