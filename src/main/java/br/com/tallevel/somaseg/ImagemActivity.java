/*
 * Loads and shows a grid of photos for one account and company, both taken from the launching
 * intent. onCreate registers a local broadcast receiver, shows the progress bar and, when online,
 * starts HttpService with a photo request. The service's reply comes back as a broadcast, and the
 * inner receiver parses it into Foto items for the grid adapter. Tapping a cell opens FotoActivity
 * with every photo URL, as one JSON array string, plus the tapped position. A second broadcast
 * action only triggers VerificaArmadoDesarmado, and the receiver stays registered until onDestroy.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Foto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagemActivity extends DrawerActivity {

    private TextView text_sem_registros;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private GridView gridFotos;

    /**
     * Backing list for the grid adapter; each OK reply appends its photos to it.
     */
    private ArrayList<Foto> itensLista;
    /**
     * Both ids are read from the launching intent and passed unchanged to the service; each is
     * null if its extra is absent.
     */
    private String idConta;
    private String idEmpresa;

    /**
     * Null until onCreate registers the receiver, and null again once onDestroy unregisters it.
     */
    private HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        progressBar = (ProgressBar) findViewById(R.id.grid_imagem_progress);
        text_sem_registros = (TextView) findViewById(R.id.text_sem_registros_grid_imagem);
        gridFotos = (GridView) findViewById(R.id.grid_imagem);

        itensLista = new ArrayList<>();

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // One receiver instance serves both actions, and onReceive tells them apart by the intent
        // action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentHttpFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_FOTOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentHttpFilter);
            IntentFilter intentHttpSilenciosoFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentHttpSilenciosoFilter);
        }

        // The progress bar stays up until a photo broadcast arrives, or until CriaServiceHttp finds
        // no connection.
        showProgress(true);
        CriaServiceHttp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // Unregistering the single receiver removes it from both filters at once; clearing
                // the field afterwards keeps a later call from retrying.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Starts HttpService with the photo request action and the extras the service needs, and the
     * reply arrives through HttpReceiver rather than as a return value. When offline it ends the
     * loading state at once, showing the empty-state text and a toast, so no broadcast is awaited.
     */
    private void CriaServiceHttp() {
        if(isOnline()) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_FOTOS");
            mIntent.putExtra("Url", "https://mobile.portal.example/mobile/getFotosSConta");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresa);
            mIntent.putExtra("idConta", idConta);
            getApplicationContext().startService(mIntent);
        } else {
            showProgress(false);
            ShowNenhumResultado(true);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Shows the progress bar and hides the photo grid.
     */
    private void showProgress(final boolean show) {
        gridFotos.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the grid for the no-records text, or back again; it leaves the progress bar untouched,
     * so callers hide that separately with showProgress(false).
     */
    private void ShowNenhumResultado(final boolean show) {
        gridFotos.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Layout holding the grid, progress bar and empty-state text that onCreate looks up by id.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_grid_imagem;
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_FOTOS".equals(action)) {
                // Every photo reply ends the loading state first, whatever its content.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                // An empty result shows the empty state with an error toast. Inside the try, a
                // missing field or malformed JSON throws and reaches the catch, which gives the
                // same outcome.
                if(!"".equals(result))
                {
                    try {
                        System.out.println(result);
                        JSONObject jsonResult = new JSONObject(result);
                        String message = jsonResult.getString("message");
                        if(message.equals("OK"))
                        {
                            int countFotos = jsonResult.getInt("countFotos");
                            if(countFotos > 0) {
                                ShowNenhumResultado(false);
                                JSONArray fotos = jsonResult.getJSONArray("fotos");
                                JSONArray urlFotosInspecao = new JSONArray();
                                // The loop counts up to countFotos rather than the array length,
                                // so a count larger than the array makes getJSONObject throw, and
                                // the catch shows the error state. For example, countFotos 3 reads
                                // entries 0 to 2 and yields three URLs in urlFotosInspecao.
                                for (int i = 0; i < countFotos; i++) {
                                    JSONObject foto = fotos.getJSONObject(i);
                                    Foto mFoto = new Foto();
                                    mFoto.url = foto.getString("url");
                                    mFoto.dataHora = foto.getString("dataHora");
                                    itensLista.add(mFoto);
                                    urlFotosInspecao.put(mFoto.url);
                                }

                                // A new adapter is set on every OK reply and covers the whole
                                // accumulated list.
                                gridFotos.setAdapter(new GridImagemAdapter(getApplicationContext(), itensLista));
                                gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent FotoIntent = new Intent(getApplicationContext(), FotoActivity.class);
                                        // The whole URL array travels as one JSON string; with
                                        // three photos, tapping the second cell sends position 1
                                        // and count 3.
                                        FotoIntent.putExtra("urlFotosInspecao", urlFotosInspecao.toString());
                                        FotoIntent.putExtra("countFotosInspecao", countFotos);
                                        FotoIntent.putExtra("position", position);
                                        startActivity(FotoIntent);
                                    }
                                });
                            } else{
                                ShowNenhumResultado(true);
                            }
                        }
                        else if (message.equals("REDIRECT"))
                        {
                            ShowNenhumResultado(true);
                            // On REDIRECT the whole reply is handed to Utils.salvarDadosServidor,
                            // and the user is then asked to retry.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO"))
                        {
                            ShowNenhumResultado(true);
                            String motivo = "No momento seu acesso está indisponível";
                            // The server's motivo text replaces the default message only when the
                            // reply contains it.
                            if(jsonResult.has("motivo"))
                                motivo = jsonResult.getString("motivo");
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }
                        else
                        {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar fotos");
                        }
                    }
                    catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar fotos");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
                else
                {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar fotos");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action))
            {
                // This action only calls VerificaArmadoDesarmado and leaves the grid and progress
                // state untouched.
                VerificaArmadoDesarmado();
            }
        }
    }
}
