/*
 * Shows a list of numbered outputs fetched over HTTP and lets the user switch each one on or off
 * after confirming with a password. onCreate builds the list adapter and registers one receiver
 * for two local broadcast actions. It then sends a GET request through HttpService. Replies come
 * back as RECEIVE_HTTP_AUTOMACAO broadcasts, which HttpReceiver uses to fill itensLista or to
 * report how a command went. Each row's buttons open ModalSenha, which stores the typed password
 * in a field and then sends a COMANDO request carrying code 4 or 5 and the output number.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomacaoActivity extends DrawerActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView text_sem_registros;
    private ProgressDialog progressDialog;
    /**
     * Backing list shared by the adapter and the receiver. The receiver appends parsed rows here,
     * and getView reads rows from it by position.
     */
    private ArrayList<HashMap<String, String>> itensLista;
    private ArrayAdapter<HashMap<String, String>> mAdapter;

    public HttpReceiver mHttpReceiver;

    private String idEmpresa;
    private String idConta;
    /**
     * Set by the password dialog just before CriaServiceHttp reads it, so every command is sent
     * with the most recently typed password.
     */
    private String password;

    /**
     * Holds only the most recently created dialog. The dialog's button listeners dismiss it
     * through this field.
     */
    private AlertDialog modalSenha;
    private String moduloAutomacao = "";
    /**
     * Counts WRONG_PASSWORD replies for the life of this activity. Nothing in this class resets
     * it, so the third wrong reply in total leads to Logout, even if correct ones came in between.
     */
    private int wrongPassword = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        itensLista = new ArrayList<>();
        // A fresh row view is inflated on every call. Each row's buttons capture that row's noPgm,
        // so a tap always targets the output shown on that row.
        mAdapter = new ArrayAdapter<HashMap<String, String>>(AutomacaoActivity.this, R.layout.card_view_row_automacao, itensLista) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View customView = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_automacao, parent, false);

                TextView nomeView = customView.findViewById(R.id.nomePgm_card_view_row_automacao);
                Button btnLigar = customView.findViewById(R.id.btnLigarPgm_card_view_row_automacao);
                Button btnDesligar = customView.findViewById(R.id.btnDesligarPgm_card_view_row_automacao);

                HashMap<String, String> linha = itensLista.get(position);

                String nome = linha.get("nomePgm").toUpperCase();
                final String noPgm = linha.get("noPgm");

                nomeView.setText(nome);

                btnLigar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Code 4 is the "on" command; ModalSenha titles the dialog LIGAR for 4 and
                        // DESLIGAR for any other code.
                        ModalSenha(noPgm, 4);
                    }
                });

                btnDesligar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModalSenha(noPgm, 5);
                    }
                });

                return customView;
            }
        };

        listView.setAdapter(mAdapter);

        VerificaArmadoDesarmado();

        // The same receiver instance is registered for both actions. The null check keeps it from
        // being registered twice while this instance is alive.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);

            IntentFilter intentFilterLeituraArmadoDesarmado = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterLeituraArmadoDesarmado);
        }
        // The initial listing request sends "0" as both comando and parametro, since GET targets
        // no particular output.
        CriaServiceHttp("GET", "0", "0");
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every reply first clears the inline progress bar, whether it answers a GET or a
            // COMANDO.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                showProgress(false);
                // The blocking dialog exists only after a COMANDO request has been sent; every
                // reply closes it.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.hide();
                    }
                }

                String httpResult = intent.getStringExtra("HttpResult");

                // An empty reply means nothing could be read, so it skips parsing and goes
                // straight to the error path below.
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject httpResultJson = new JSONObject(httpResult);
                        String message = httpResultJson.getString("message");

                        if (message.equals("OK")) {
                            String acao = httpResultJson.getString("acao");

                            if (acao.equals("GET")) {
                                moduloAutomacao = httpResultJson.getString("modulo");
                                // The loop runs countPgm times rather than over the array's
                                // length. If "pgms" holds fewer entries, getJSONObject throws, and
                                // the catch block reports an error. For example, countPgm 2 yields
                                // two maps, each with nomePgm and noPgm.
                                int count = httpResultJson.getInt("countPgm");

                                if (count > 0) {
                                    JSONArray pgmsJsonArray = httpResultJson.getJSONArray("pgms");

                                    List<HashMap<String, String>> itens = new ArrayList<>();

                                    for (int i = 0; i < count; i++) {
                                        JSONObject pgmJson = pgmsJsonArray.getJSONObject(i);

                                        HashMap<String, String> pgmHashMap = new HashMap<>();
                                        pgmHashMap.put("nomePgm", pgmJson.getString("nomePgm"));
                                        pgmHashMap.put("noPgm", pgmJson.getString("noPgm"));

                                        itens.add(i, pgmHashMap);
                                    }
                                    // Rows are appended to whatever the list already holds, not
                                    // swapped in. notifyDataSetChanged then redraws the rows.
                                    itensLista.addAll(itens);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    ShowNenhumResultado(true);
                                }
                            } else if (acao.equals("COMANDO")) {
                                if (httpResultJson.has("descricao")) {
                                    ShowToastMessage(httpResultJson.getString("descricao"));
                                } else {
                                    ShowToastMessage("Comando enviado com sucesso");
                                }
                            }
                        } else if (message.equals("WRONG_PASSWORD")) {
                            // Counts toward the three-strike logout before the toast is shown.
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            // This reply shows the same success text as a normal command, but it
                            // also closes the screen.
                            ShowToastMessage("Comando enviado com sucesso");
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            // Stores the server data sent in the reply through Utils. Nothing is
                            // resent here; the user has to try again.
                            Utils.salvarDadosServidor(getApplicationContext(), httpResultJson);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (httpResultJson.has("motivo")) {
                                motivo = httpResultJson.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            // The empty-state message appears only when no rows have loaded yet. A
                            // failed command therefore leaves an already loaded list visible.
                            if (itensLista == null || itensLista.size() == 0) {
                                ShowNenhumResultado(true);
                            }
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        if (itensLista == null || itensLista.size() == 0) {
                            ShowNenhumResultado(true);
                        }
                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    if (itensLista == null || itensLista.size() == 0) {
                        ShowNenhumResultado(true);
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After unregistering, the field is set to null so a later call does not try to unregister
        // again. An IllegalStateException is only logged.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * The idArea argument travels as the "parametro" extra. For commands it carries the output
     * number from the row.
     */
    private void CriaServiceHttp(String acao, String comando, String idArea) {
        if (isOnline()) {
            // Commands get a dialog that cannot be cancelled and stays up until HttpReceiver gets
            // a reply and dismisses it. Listing requests use the inline progress bar instead.
            if (acao.equals("COMANDO")) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Enviando comando e aguardando resposta...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                showProgress(true);
            }

            Intent httpIntentService = new Intent(getApplicationContext(), HttpService.class);
            httpIntentService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO");
            httpIntentService.putExtra("Url", "https://mobile.example/mobile/automacao");
            httpIntentService.putExtra("Host", "10.0.0.151");
            httpIntentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntentService.putExtra("idEmpresa", idEmpresa);
            httpIntentService.putExtra("idConta", idConta);
            httpIntentService.putExtra("acao", acao);
            httpIntentService.putExtra("comando", comando);
            httpIntentService.putExtra("parametro", idArea);
            httpIntentService.putExtra("token", token);
            httpIntentService.putExtra("senha", password);
            httpIntentService.putExtra("zonasBypass", "");
            getApplicationContext().startService(httpIntentService);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * The list and the progress bar are shown one at a time; true hides the list.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds and shows a new password dialog for one output and one command code. The request is
     * sent only after the input passes validation.
     */
    protected void ModalSenha(final String pgm, final int comand) {
        final View inflatedView = getLayoutInflater().inflate(R.layout.modal_senha, null);

        inflatedView.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // The field is looked up from the clicked button's root view, which is the
                // dialog's view tree.
                EditText senha = (EditText) v.getRootView().findViewById(R.id.senha_modal);

                // Empty input and input shorter than 4 characters are rejected, and longer input
                // is accepted. For example, "123" fails and "1234" passes.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The password is saved before AcaoModal runs, because CriaServiceHttp reads
                    // it from the field rather than taking it as an argument.
                    modalSenha.dismiss();

                    password = senha.getText().toString();

                    AcaoModal(pgm, comand);
                }
            }
        });

        inflatedView.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalSenha.dismiss();
            }
        });

        TextView tittle = (TextView) inflatedView.findViewById(R.id.titulo_modal_senha);
        tittle.setVisibility(View.VISIBLE);
        // Any code other than 4 gets the "off" title.
        if (comand == 4) {
            tittle.setText("CONFIRMAR AÇÃO DE LIGAR");
        } else {
            tittle.setText("CONFIRMAR AÇÃO DE DESLIGAR");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflatedView);

        modalSenha = builder.create();
        modalSenha.show();
    }

    private void AcaoModal(String pgm, int comand) {
        // An empty output number sends no request and shows a toast instead.
        if (!pgm.equals("")) {
            CriaServiceHttp("COMANDO", String.valueOf(comand), pgm);
        } else {
            ShowToastMessage("Não há dispositivos cadastrados");
        }
    }

    private void IncrementaSenhaErrada() {
        wrongPassword++;

        // Uses >= rather than == so that any reply after the third one also triggers Logout.
        if (wrongPassword >= 3) {
            Logout();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_item;
    }

    /**
     * Swaps the list for the "no records" text; true hides the list.
     */
    private void ShowNenhumResultado(boolean value) {
        listView.setVisibility(value ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
