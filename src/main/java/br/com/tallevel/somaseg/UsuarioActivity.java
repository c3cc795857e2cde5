/*
 * Shows the users of one account, fetched from the server, as a list of cards with an optional
 * partition line. onCreate takes idEmpresa and idConta from the intent, registers HttpReceiver for
 * the users reply and for armed/disarmed updates, runs VerificaArmadoDesarmado, shows progress and
 * sends the request through HttpService. The receiver fills itensLista from the reply and
 * refreshes the adapter, or switches to the empty-results text on zero users or errors. The
 * receiver is unregistered in onDestroy.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Usuario;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsuarioActivity extends DrawerActivity {

    private ListView listView;
    private ArrayAdapter<Usuario> mAdapter;
    private ProgressBar progressBar;
    /**
     * Backing list shared by the adapter and the receiver; getView reads rows from it by position.
     */
    private ArrayList<Usuario> itensLista;
    private HttpReceiver mHttpReceiver; // Verifica o retorna da requisição
    private TextView text_sem_registros;
    private String idEmpresa;
    private String idConta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = (ProgressBar) findViewById(R.id.progress_list_item);
        text_sem_registros = (TextView) findViewById(R.id.text_sem_registros_list_item);
        listView = (ListView) findViewById(R.id.list_view_list_item);
        idEmpresa =  getIntent().getStringExtra("idEmpresa");
        idConta =  getIntent().getStringExtra("idConta");

        // One receiver instance is registered under two filters, so the single unregister in
        // onDestroy removes both.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_USUARIOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter intfilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intfilter);
        }

        //Chama o método que verifica se a central está armada
        VerificaArmadoDesarmado();

        // The list stays hidden behind the progress bar until a users reply arrives.
        showProgress(true);
        CriaServiceHttp();
        itensLista = new ArrayList<>();
        mAdapter = new ArrayAdapter<Usuario>(this, R.layout.card_view_row_usuario, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call, and convertView is not reused.
                View row = getLayoutInflater().inflate(R.layout.card_view_row_usuario, parent, false);
                Usuario usuario = itensLista.get(position);

                TextView nomeUsuario = (TextView) row.findViewById(R.id.nomeUsuario_card_view_row_usuario);
                TextView particao = (TextView) row.findViewById(R.id.particao_card_view_row_usuario);
                LinearLayout linhaParticao = (LinearLayout) row.findViewById(R.id.linhaParticao_card_view_row_usuario);


                // For numero 3 and nome "Ana" the label reads "Usuário 3 - Ana".
                nomeUsuario.setText("Usuário " + usuario.numero + " - " + usuario.nome);
                particao.setText(usuario.nomeParticao);

                // A numeroParticao of -1 hides the partition line; since each row is new, no other
                // row needs its visibility restored.
                if(usuario.numeroParticao == -1){
                    linhaParticao.setVisibility(View.GONE);
                }

                return row;
            }
        };
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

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
     * Sends the users request for this company and account; the reply comes back as a
     * RECEIVE_HTTP_USUARIOS broadcast.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent sentHttpBroadcast = new Intent(getApplicationContext(), HttpService.class);
            sentHttpBroadcast.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_USUARIOS");
            sentHttpBroadcast.putExtra("Url", "https://mobile.alarme.example/mobile/getUsuariosSContaSomaseg");
            sentHttpBroadcast.putExtra("Host", "10.0.0.151");
            sentHttpBroadcast.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            sentHttpBroadcast.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            sentHttpBroadcast.putExtra("idEmpresa", idEmpresa);
            sentHttpBroadcast.putExtra("idConta", idConta);
            getApplicationContext().startService(sentHttpBroadcast);
        } else {
            this.ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.list_item;
    }

    /**
     * Swaps the list and progress bar; the list is shown again when progress ends.
     */
    private void showProgress(final boolean show) {
            listView.setVisibility(show ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the list and the "no records" text; it also changes the list's visibility, so the last
     * of this and showProgress wins.
     */
    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    // BroadcastReceiver para a Receber informação via HTTP
    private class HttpReceiver extends BroadcastReceiver
    {
        /**
         * Handles the users reply and the armed/disarmed update, which arrive as two different
         * actions on this same receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_USUARIOS".equals(action)) {
                int countUsuarios = 0;
                // Progress is hidden for every users reply, before parsing, so the error paths
                // below only need to show the empty text.
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String retorno = jsonObject.getString("message");
                        if (retorno.equals("OK")) {
                            // The loop runs countUsuarios times instead of using the array length,
                            // so the "usuarios" array must hold at least that many entries; a
                            // shorter one throws into the catch.
                            countUsuarios = jsonObject.getInt("countUsuarios");
                            if (countUsuarios > 0) {
                                JSONArray jsonArray = jsonObject.getJSONArray("usuarios");
                                for (int i = 0; i < countUsuarios; i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    Usuario usuario = new Usuario();
                                    usuario.numero = jsonObj.getInt("numero");
                                    usuario.nome = jsonObj.getString("nome");
                                    usuario.numeroParticao = jsonObj.getInt("numeroParticao");
                                    usuario.nomeParticao = jsonObj.getString("nomeParticao");
                                    // Users are appended without clearing itensLista, so each OK
                                    // reply adds to what is already there.
                                    itensLista.add(usuario);
                                }
                                // The adapter is notified once after the loop rather than for each
                                // user.
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // A count of 0 or less shows the empty-results text.
                                UsuarioActivity.this.ShowNenhumResultado(true);
                            }
                        } else if (retorno.equals("REDIRECT")) {
                            // On REDIRECT the server data is saved through Utils and the user is
                            // asked to try again.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            UsuarioActivity.this.ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }  else if (retorno.equals("MIGRANDO")) {
                            String message = "No momento seu acesso está indisponível";
                            // A "motivo" from the server replaces the default unavailable message.
                            if(jsonObject.has("motivo")) {
                                message = jsonObject.getString("motivo");
                            }
                            UsuarioActivity.this.ShowToastMessage(message);
                            System.out.println(message);
                        } else {
                            UsuarioActivity.this.ShowNenhumResultado(true);
                            UsuarioActivity.this.ShowToastMessage("Erro ao carregar usuários");
                        }
                    } catch (Exception e) {
                        UsuarioActivity.this.ShowNenhumResultado(true);
                        UsuarioActivity.this.ShowToastMessage("Erro ao carregar usuários");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    UsuarioActivity.this.ShowNenhumResultado(true);
                    UsuarioActivity.this.ShowToastMessage("Erro ao carregar usuários");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Each armed/disarmed broadcast runs the check again, so the state stays current
                // while the list is open.
                UsuarioActivity.this.VerificaArmadoDesarmado();
            }


        }
    }



}
