/*
 * Shows the account's cameras in a list and opens the chosen one for playback. On creation it
 * registers one local receiver for two actions, sets up an empty list with a footer view, and
 * starts HttpService with the account ids to fetch the cameras. The inner receiver parses the
 * camera reply into two parallel lists: names for display and links for playback, which share the
 * same positions. A tap passes the matching name and link to CameraVideoActivity, and the receiver
 * is unregistered when the activity is destroyed.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends DrawerActivity {

    /**
     * Registered for both the camera-reply action and the armed/disarmed action, and set back to
     * null once it is unregistered.
     */
    public HttpReceiver mHttpReceiver;

    private ListView listCameras;
    /**
     * These are parallel lists. itensLista holds the display names bound to the adapter, and
     * itensListaValor holds the links at the same indexes. The no-camera message goes only into
     * itensLista, so the two sizes differ in that case.
     */
    private ArrayList<String> itensLista, itensListaValor;
    private ArrayAdapter mAdapter;
    private View footerView;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VerificaArmadoDesarmado();

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            IntentFilter filter2 = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            // The same receiver instance is registered under a second filter.
            // LocalBroadcastManager keeps both entries, and the single unregister in onDestroy
            // removes all of them.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,filter2);
        }

        listCameras = (ListView) findViewById(R.id.list_cameras);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added as a list footer. It stays in the list
        // until the receiver removes it after parsing an OK reply.
        footerView = inflater.inflate(R.layout.list_footer, null, false);
        listCameras.addFooterView(footerView);

        itensLista = new ArrayList<>();
        itensListaValor = new ArrayList<>();
        mAdapter = new ArrayAdapter<String>(this, R.layout.camera_list_item, itensLista);
        listCameras.setAdapter(mAdapter);

        listCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while no links exist, such as when only the footer is shown or
                // after the no-camera message, because itensListaValor is then empty. Once the
                // footer is removed, the position maps directly onto both lists.
                if (itensListaValor.size() > 0) {
                    String link = itensListaValor.get(position);
                    String nome = itensLista.get(position);

                    Intent intent = new Intent(getApplicationContext(), CameraVideoActivity.class);
                    intent.putExtra("urlCamera", link);
                    intent.putExtra("nomeCamera", nome);
                    startActivity(intent);
                }
            }
        });

        // Called after the receiver is registered and the adapter is bound, so the reply broadcast
        // has somewhere to land and be displayed.
        CriaServiceHttp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            // The catch keeps onDestroy from failing if unregistering throws, in which case
            // mHttpReceiver stays non-null.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

    }

    private void CriaServiceHttp() {

        // When offline, no request is sent and the footer stays in the list.
        if (isOnline()) {
            Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CAMERA");
            httpService.putExtra("Url", "https://mobile.example/mobile/cameraMulti");
            httpService.putExtra("Host", "10.0.0.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", this.idEmpresa);
            httpService.putExtra("idConta", this.idConta);

            getApplicationContext().startService(httpService);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                String resultado = intent.getStringExtra("HttpResult");
                // An empty result counts as a failure. Any other text is parsed as JSON, and any
                // parse or missing-key error falls into the catch below with the same toast.
                if (!"".equals(resultado)) {
                    JSONObject objetoResultado;

                    try{
                        objetoResultado = new JSONObject(resultado);

                        String message = objetoResultado.getString("message");

                        if(message.equals("OK")) {
                            // The loop is bounded by countCameras, not by the array length. If the
                            // array holds fewer entries, getJSONObject throws before anything is
                            // added, so the catch reports an error and no partial list is shown.
                            int countCameras = objetoResultado.getInt("countCameras");
                            if (countCameras > 0) {
                                JSONArray array = objetoResultado.getJSONArray("cameras");

                                String[] cameras = new String[countCameras];
                                String[] links = new String[countCameras];
                                JSONObject camera;
                                for (int i = 0; i < countCameras; i++)
                                {
                                    camera = array.getJSONObject(i);
                                    cameras[i] = camera.getString("nome");
                                    links[i] = camera.getString("link");
                                }

                                // Entries are appended to whatever the lists already hold, and the
                                // adapter is notified afterwards so the ListView redraws.
                                listCameras.removeFooterView(footerView);
                                Collections.addAll(itensLista, cameras);
                                Collections.addAll(itensListaValor, links);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                listCameras.removeFooterView(footerView);
                                String[] cameras = {"Não há cameras para esta conta"};
                                Collections.addAll(itensLista, cameras);
                                mAdapter.notifyDataSetChanged();
                            }

                        } else if (message.equals("REDIRECT")) {
                            // The whole reply object is handed to Utils.salvarDadosServidor, and
                            // the user is asked to retry. No new request is sent from here.
                            Utils.salvarDadosServidor(getApplicationContext(), objetoResultado);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            // The server's reason replaces the default text only when the key is
                            // present.
                            if (objetoResultado.has("motivo"))
                                motivo = objetoResultado.getString("motivo");

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao carregar os alarmes");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        ShowToastMessage("Erro ao carregar os alarmes");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os alarmes");
                }
            } else if("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)){
                // An armed/disarmed broadcast reruns the same check that onCreate performs.
                VerificaArmadoDesarmado();
            }
        }
    }
}
