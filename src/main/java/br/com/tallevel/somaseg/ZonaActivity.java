/*
 * Lists the zones of one account and lets the user select zones and send a command for them after
 * typing a password. onCreate reads idEmpresa and idConta from the launching intent, registers one
 * receiver for three local broadcast actions, and starts HttpService with acao 1 to fetch the
 * zones. HttpReceiver parses the JSON answer into itensLista, and the adapter draws each Zona as a
 * card whose checkbox adds or removes the zone id in idZonasSeleciondas. showModalSenha opens the
 * password dialog, whose confirm button stores the password and calls CriaServiceHttp(2). A
 * successful command clears the selection and reloads the list, while a third wrong password leads
 * to Logout.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Zona;

import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZonaActivity extends DrawerActivity {
    private HttpReceiver mHttpReceiver;
    /**
     * Counts WRONG_PASSWORD answers for this activity instance; IncrementaSenhaErrada calls Logout
     * once it reaches 3, and no shown code resets it.
     */
    private int wrongPassword=0;
    /**
     * The adapter wraps itensLista itself, so HttpReceiver fills that list and then calls
     * notifyDataSetChanged for the rows to appear.
     */
    private ArrayAdapter<Zona> mAdapter = null;
    private ArrayList<Zona> itensLista;
    private ListView listView;
    private String idEmpresa, idConta, password;
    private AppPreferences appPreferences;
    private TextView text_sem_registros;
    private ProgressBar progressBar;
    private AlertDialog modalSenha;
    /**
     * Ids of checked zones, held as strings. They live outside the rows, so a row rebuilt by
     * getView can restore its checkbox, and CriaServiceHttp joins them with commas for the command
     * request.
     */
    ArrayList<String> idZonasSeleciondas = new ArrayList<String>();
    /**
     * Created for each command request and dismissed by the RECEIVE_HTTP_AUTOMACAO branch of
     * HttpReceiver, so it stays on screen until the answer arrives.
     */
    private ProgressDialog progressDialog;


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_anular_zona;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = new AppPreferences(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.progress_list_item);
        text_sem_registros = (TextView) findViewById(R.id.text_sem_registros_list_item);
        listView  = (ListView) findViewById(R.id.list_view_list_item);


        // Both extras are passed unchanged to every HttpService request made by this screen.
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // The null check keeps a single receiver. The same instance is registered for three
        // actions, so one onReceive tells them apart by the action string.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter httpIntentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpIntentFilter);

            IntentFilter httpIntentFilter2 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpIntentFilter2);

            IntentFilter httpIntentFilter3 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpIntentFilter3);
        }

        // Called here and again whenever ACTION_READ_ARMADO_DESARMADO is received.
        VerificaArmadoDesarmado();
        // The progress bar stays up until HttpReceiver gets any broadcast, or until
        // CriaServiceHttp finds the device offline.
        showProgress(true);
        CriaServiceHttp(1);

        // The list is created after the request starts. LocalBroadcastManager delivers on the main
        // thread, so the answer cannot be handled before onCreate returns.
        itensLista = new ArrayList<Zona>();

        mAdapter = new ArrayAdapter<Zona>(this, R.layout.card_view_row_zona, itensLista) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is ignored. Each row
                // therefore starts with a default checkbox and no old listener, and the listener
                // is attached only after the checked state is restored.
                final View row = getLayoutInflater().inflate(R.layout.card_view_row_zona, parent, false);
                final Zona zona = itensLista.get(position);

                TextView nomeZona = (TextView) row.findViewById(R.id.nomeZona_card_view_row_zona);
                TextView nomeParticao = (TextView) row.findViewById(R.id.particao_card_view_row_zona);
                TextView violada = (TextView) row.findViewById(R.id.violada_card_view_row_zona);
                TextView anulada = (TextView) row.findViewById(R.id.anulada_card_view_row_zona);
                Button btnAnular = (Button) row.findViewById(R.id.btnAnular_card_view_row_zona);
                CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox_card_view_row_zona);

                btnAnular.setVisibility(View.GONE);
                LinearLayout linhaParticao = (LinearLayout) row.findViewById(R.id.linhaParticao_card_view_row_zona);
                nomeZona.setText("Zona " + String.valueOf(zona.numero) + " - " + zona.nome);
                nomeParticao.setText(zona.nomeParticao);
                violada.setText(zona.violada == 1 ? "Sim" : "Não");
                anulada.setText(zona.anulada == 1 ? "Sim" : "Não");

                // A numeroParticao of -1 hides the partition line of the card.
                if(zona.numeroParticao == -1){
                    linhaParticao.setVisibility(View.GONE);
                }

                // The checkbox is unchecked, disabled and dimmed when temAutomacao is 0 or the
                // zone is already anulada, so such zones cannot be selected from the list.
                // Example: a zone with anulada = 1 gets an unchecked box at alpha 0.7.
                if(temAutomacao == 0 || zona.anulada == 1){
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                    checkBox.setClickable(false);
                    checkBox.setAlpha(0.7f);

                }else{
                    checkBox.setEnabled(true);
                    checkBox.setClickable(true);
                    checkBox.setAlpha(1.0f);

                    // Restores the check for zones whose id is still in idZonasSeleciondas when
                    // the row is rebuilt, for example after scrolling.
                    if(idZonasSeleciondas.contains(String.valueOf(zona.id))){
                            checkBox.setChecked(true);
                    }
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The contains checks keep each id in the list at most once. remove
                        // receives a String, so it removes by equality and not by index.
                        if (b) {
                            if(!idZonasSeleciondas.contains(String.valueOf(zona.id))){
                                idZonasSeleciondas.add(String.valueOf(zona.id));
                            }
                        } else {
                            if(idZonasSeleciondas.contains(String.valueOf(zona.id))){
                                idZonasSeleciondas.remove(String.valueOf(zona.id));
                            }
                        }
                    }
                });

                return row;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver removes this receiver from all three filters at once, and clearing
        // the field lets a new one be registered later.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * acao 1 requests the zone list. acao 2 sends the command for the selected zones with the
     * typed password. Other values do nothing. When offline, the progress bar is hidden and a toast
     * is shown.
     */
    private void CriaServiceHttp(int acao) {
        String url;

        if (isOnline()) {
            // Each acao builds its own HttpService intent. The zone request carries only the
            // account ids, while the command request also carries token, senha and the selected
            // ids.
            if(acao == 1) {
                url = "https://mobile.portal.example/mobile/getZonasSContaSomaseg";

                Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
                httpIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ZONAS");
                httpIntent.putExtra("Url", url);
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idConta", idConta);
                getApplicationContext().startService(httpIntent);

            }else if(acao == 2) {
                String idZonasSelecionadas;
                url = "https://mobile.portal.example/mobile/automacao";

                if(idZonasSeleciondas.size() > 0){
                    // Example: with zones 4 and 7 checked, idZonasSelecionadas becomes "4,7".
                    idZonasSelecionadas = TextUtils.join(",", idZonasSeleciondas);
                }else{
                    ShowToastMessage("Selecione pelo menos uma zona");
                    idZonasSelecionadas = "";
                }

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Enviando comando e aguardando resposta...");
                // Outside taps do not close the dialog; it waits for the automation answer.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
                httpIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO");
                httpIntent.putExtra("Url", url);
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idConta", idConta);
                httpIntent.putExtra("token", token);
                httpIntent.putExtra("acao", "COMANDO");
                httpIntent.putExtra("comando", "3");
                httpIntent.putExtra("senha", password);
                httpIntent.putExtra("idZonasSelecionadas", idZonasSelecionadas);
                getApplicationContext().startService(httpIntent);
            }

        } else{
            // Offline, no dialog is created and no service starts, so only the progress bar needs
            // hiding.
            showProgress(false);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The progress bar is hidden for every action, including ACTION_READ_ARMADO_DESARMADO.
            showProgress(false);

            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty result counts as a failed load. JSON parsing errors fall into the
                // catch, which shows the empty-list text.
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");

                        if (message.equals("OK")) {
                            int countZonas = jsonObject.getInt("countZonas");

                            // Clearing before refilling makes a reload after a command replace the
                            // rows instead of appending to them.
                            if(itensLista != null) {
                                if (itensLista.size() != 0) {
                                    itensLista.clear();
                                }
                            }

                            if (countZonas > 0) {
                                ShowNenhumResultado(false);
                                JSONArray jsonArray = jsonObject.getJSONArray("zonas");

                                // The loop runs up to countZonas and not jsonArray.length(). If
                                // the array holds fewer entries, getJSONObject throws, and the
                                // catch shows the empty-list text.
                                for (int i = 0; i < countZonas; i++) {
                                    JSONObject jsonZona = jsonArray.getJSONObject(i);
                                    Zona zona = new Zona();

                                    zona.id = jsonZona.getInt("id");
                                    zona.numero = jsonZona.getInt("numero");
                                    zona.nome = jsonZona.getString("nome");
                                    zona.anulada = jsonZona.getInt("anulada");
                                    zona.violada = jsonZona.getInt("violada");
                                    zona.numeroParticao = jsonZona.getInt("numeroParticao");
                                    zona.nomeParticao = jsonZona.getString("nomeParticao");

                                    itensLista.add(zona);
                                }
                                mAdapter.notifyDataSetChanged();
                            }else {
                                ShowNenhumResultado(true);
                            }

                        } else if (message.equals("REDIRECT")) {
                            ShowNenhumResultado(true);
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if (message.equals("MIGRANDO")) {
                            ShowNenhumResultado(true);

                            String msgMigrando = "No momento seu acesso está indisponível";
                            // A motivo sent by the server replaces the default message.
                            if (jsonObject.has("motivo")) {
                                msgMigrando = jsonObject.getString("motivo");
                            }

                            ShowToastMessage(msgMigrando);
                            System.out.println(msgMigrando);
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar zonas");
                        }
                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar zonas");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar zonas");
                }

            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                // progressDialog is null until a command has been sent, so zone-list answers alone
                // never reach this dismiss.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK")) {

                            if(jsonObject.has("descricao")){
                                String descricao = jsonObject.getString("descricao");
                                ShowToastMessage(descricao);
                            }else{
                                ShowToastMessage("Comando enviado com sucesso");
                            }

                            // The selection is cleared before the reload so the new rows start
                            // unchecked. showProgress(true) and CriaServiceHttp(1) then fetch
                            // fresh anulada and violada values.
                            idZonasSeleciondas.clear();
                            showProgress(true);
                            CriaServiceHttp(1);

                        } else if (message.equals("WRONG_PASSWORD")) {
                            // Counts toward the three attempts that end in Logout.
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");

                        } else if (message.equals("COACAO_PASSWORD")) {
                            // COACAO_PASSWORD gets the same toast as a normal success and closes
                            // the screen.
                            ShowToastMessage("Comando enviado com sucesso");
                            finish();

                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if (message.equals("MIGRANDO")) {
                            String msgMigrando = "No momento seu acesso está indisponível";

                            if (jsonObject.has("motivo")) {
                                msgMigrando = jsonObject.getString("motivo");
                            }

                            ShowToastMessage(msgMigrando);
                            System.out.println(msgMigrando);
                        } else {
                            // The selection is cleared only when no zones are loaded, so a user
                            // who still sees the list keeps their choice for a retry.
                            if(itensLista == null || itensLista.size() == 0) {
                                idZonasSeleciondas.clear();
                                ShowNenhumResultado(true);
                            }
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        if(itensLista == null || itensLista.size() == 0) {
                            ShowNenhumResultado(true);
                            idZonasSeleciondas.clear();
                        }
                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    if(itensLista == null || itensLista.size() == 0) {
                        ShowNenhumResultado(true);
                        idZonasSeleciondas.clear();
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }

            }else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Re-runs the check whenever this broadcast arrives.
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * This method and ShowNenhumResultado both set listView visibility, and the last call wins.
     * Example: an OK answer with zones runs showProgress(false) then ShowNenhumResultado(false),
     * so the list is shown and the empty text is hidden.
     */
    private void showProgress(boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowNenhumResultado(boolean showText) {
        listView.setVisibility(showText ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(showText ? View.VISIBLE : View.GONE);
    }

    public void showModalSenha(View v) {
        // Blocks the dialog while nothing is selected, so CriaServiceHttp(2) is reached through
        // this path only with at least one id.
        if(idZonasSeleciondas.size() == 0){
            ShowToastMessage("Selecione pelo menos uma zona");
        }else{
            ModalSenha();
        }
    }

    protected void ModalSenha() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent, so the AlertDialog supplies the container through setView.
        View modalCustom = layoutInflater.inflate(R.layout.modal_senha, null);

        modalCustom.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                View focusView = null;
                boolean cancelar = false;
                // The field is looked up from the button's root view, which is the dialog window
                // holding the inflated layout.
                EditText text_senha = (EditText) v.getRootView().findViewById(R.id.senha_modal);

                // An empty field gets the required error. Fewer than 4 characters gets the length
                // error, and longer input is accepted. Example: "123" is rejected, while "1234"
                // and "12345" go through.
                if (TextUtils.isEmpty(text_senha.getText().toString())) {
                    text_senha.setError("Este campo é obrigatório");
                    focusView = text_senha;
                    cancelar = true;
                }else if (text_senha.getText().toString().length() < 4) {
                    text_senha.setError("A senha deve conter 4 dígitos");
                    focusView = text_senha;
                    cancelar = true;
                }

                if (cancelar) {
                    focusView.requestFocus();
                } else {
                    // The password is stored before CriaServiceHttp(2) runs, because that method
                    // reads the field when it builds the request.
                    modalSenha.dismiss();
                    password = text_senha.getText().toString();

                    CriaServiceHttp(2);
                }
            }
        });

        modalCustom.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                modalSenha.dismiss();
            }
        });

        TextView titulo = (TextView) modalCustom.findViewById(R.id.titulo_modal_senha);
        titulo.setVisibility(View.VISIBLE);
        // The title view is made visible and set to ARMAR each time the dialog is built.
        titulo.setText("ARMAR");

        AlertDialog.Builder modalalSenhaBuilder = new AlertDialog.Builder(this);
        modalalSenhaBuilder.setView(modalCustom);
        // A new dialog is built on every call, and modalSenha points to the latest one for the two
        // button handlers to dismiss.
        modalSenha = modalalSenhaBuilder.create();
        modalSenha.show();
    }

    private void IncrementaSenhaErrada() {
        wrongPassword++;

        // Example: the first two wrong answers only show the toast, and the third calls Logout.
        if (wrongPassword >= 3) {
            Logout();
        }
    }
}
