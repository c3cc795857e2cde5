/*
 * Lists the saved accounts by name and, when one is tapped, makes that account the active one by
 * copying its settings into the app preferences. Both steps parse the same JSON array stored under
 * "Contas": GetContas reads only each "nomeConta" for display, and trocarConta takes the element
 * at the tapped position, so list order and array order must match. After saving, trocarConta asks
 * HttpService for the armed or disarmed state of the chosen partition if the device is online. It
 * then returns to MainActivity whether or not that request was sent.
 */
package br.com.tallevel.somaseg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrocarContaActivity extends DrawerActivity {
    private ListView listContas;
    private ArrayAdapter mAdapter;
    /**
     * Account names in the same order as the stored array, so a list position is also a JSON
     * index; null when there are no accounts or parsing failed.
     */
    private String[] Contas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listContas = (ListView) findViewById(R.id.list_contas);
        Contas = GetContas();
        // When GetContas returns null, no adapter or click listener is set and only a toast is
        // shown.
        if (Contas != null) {
            mAdapter = new ArrayAdapter(this, R.layout.conta_list_item, Contas);
            listContas.setAdapter(mAdapter);
            listContas
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent,
                                                View view, int position, long id) {
                            // The tapped position is used directly as the index into the stored
                            // JSON array.
                            trocarConta(position);
                        }
                    });
        } else {
            this.ShowToastMessage("Não existem contas");
        }


    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_trocar_conta;
    }

    /**
     * Returns the display names, or null both when the "Contas" key is absent and when parsing
     * fails; for example, stored text [{"nomeConta":"Casa"},{"nomeConta":"Loja"}] yields
     * {"Casa","Loja"}.
     */
    private String[] GetContas(){
        try {
            if (this.appPreferences.contains("Contas")){
                String contas = this.appPreferences.getString("Contas", "");
                JSONArray contasJsonArray = new JSONArray(contas);
                String[] retornarValores = new String[contasJsonArray.length()];
                for(int i=0; i < contasJsonArray.length(); i++) {
                    JSONObject contaJson = contasJsonArray.getJSONObject(i);
                    // An entry without "nomeConta" throws, and the whole result becomes null
                    // through the catch below.
                    retornarValores[i] =  contaJson.getString("nomeConta");
                }
                return retornarValores;
            }
            return null;
        } catch (Exception e) {
            // After this error toast, the null return also makes onCreate show its "no accounts"
            // toast.
            this.ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return null;
    }
     /**
      * Overwrites the active-account preferences with the account at pItem, then leaves this
      * screen; other screens read these keys.
      */
     private void trocarConta(int pItem){

        try {
            // Re-parses the stored text instead of using Contas, because Contas holds only names
            // and the full account object is needed here.
            String contas = this.appPreferences.getString("Contas", "");
            JSONArray contasJsonArray = new JSONArray(contas);
            JSONObject contaJson = contasJsonArray.getJSONObject(pItem);
            // The index is saved so the active account can be found again in the stored array.
            this.appPreferences.put("indexContaAtiva", pItem);
            this.appPreferences.put("nomeConta", contaJson.getString("nomeConta"));
            this.appPreferences.put("idConta", contaJson.getString("idConta"));
            // Each flag is read with getInt, so the key must exist and be numeric; a missing one
            // throws, keys already written above it stay updated, and the catch at the end runs.
            this.appPreferences.put("temMakaw", contaJson.getInt("temMakaw"));
            this.appPreferences.put("temPanico",contaJson.getInt("temPanico"));
            this.appPreferences.put("temCamera",contaJson.getInt("temCamera"));
            this.appPreferences.put("temOs",contaJson.getInt("temOs"));
            this.appPreferences.put("temHistorico",contaJson.getInt("temHistorico"));
            this.appPreferences.put("temBoleto",contaJson.getInt("temBoleto"));
            this.appPreferences.put("temSac",contaJson.getInt("temSac"));
            this.appPreferences.put("temPlano",contaJson.getInt("temPlano"));
            this.appPreferences.put("temAutomacao",contaJson.getInt("temAutomacao"));
            this.appPreferences.put("temPgm",contaJson.getInt("temPgm"));
            this.appPreferences.put("temComercial",contaJson.getInt("temComercial"));
            this.appPreferences.put("temEmergencia",contaJson.getInt("temEmergencia"));
            this.appPreferences.put("temPaneVeicular",contaJson.getInt("temPaneVeicular"));
            this.appPreferences.put("temEntradaSegura",contaJson.getInt("temEntradaSegura"));
            this.appPreferences.put("temEntradaAssistida",contaJson.getInt("temEntradaAssistida"));
            this.appPreferences.put("temContrato",contaJson.getInt("temContrato"));
            this.appPreferences.put("pushAtiva",contaJson.getInt("pushAtiva"));
            this.appPreferences.put("temProvidencia",contaJson.getInt("temProvidencia"));
            this.appPreferences.put("temUsuario",contaJson.getInt("temUsuario"));
            this.appPreferences.put("temZona",contaJson.getInt("temZona"));
            this.appPreferences.put("temFoto",contaJson.getInt("temFoto"));
            this.appPreferences.put("moduloAutomacao",contaJson.getString("moduloAutomacao"));
            // The full partition list is saved as JSON text, and the first partition, if any,
            // becomes the current one.
            JSONArray contaJsonArrayParticao = contaJson.getJSONArray("particoes");
            this.appPreferences.put("ParticoesContaAtual", contaJsonArrayParticao.toString());
            if (contaJsonArrayParticao.length()> 0) {
                JSONObject particao = contaJsonArrayParticao.getJSONObject(0);
                this.appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                this.appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                // The server sends armadoDesarmado as a string, so it is parsed to int here;
                // non-numeric text throws into the catch.
                this.appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                // quantidadeUsuarioParticao is optional and defaults to 0.
                if(particao.has("quantidadeUsuarioParticao")){
                    this.appPreferences.put("quantidadeUsuarioParticao",Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                } else {
                    this.appPreferences.put("quantidadeUsuarioParticao", 0);
                }
            } else {
                // With no partitions, the partition keys are reset to empty values and
                // ArmadoDesarmado is set to 1.
                this.appPreferences.put("nomeParticaoAtual", "");
                this.appPreferences.put("noParticaoAtual", "");
                this.appPreferences.put("ArmadoDesarmado", 1);
                this.appPreferences.put("quantidadeUsuarioParticao", 0);
            }
            JSONArray contaJsonArrayCameras = contaJson.getJSONArray("cameras");
            // With no cameras, the previous account's list is removed.
            if (contaJsonArrayCameras.length()> 0) {
                this.appPreferences.put("CamerasContaAtual", contaJsonArrayCameras.toString());
            } else {
                this.appPreferences.remove("CamerasContaAtual");
            }

            // The state request goes only when online; navigation below runs in both cases.
            if (isOnline()) {
                Intent sentHttpBroadcast = new Intent(getApplicationContext(), HttpService.class);
                sentHttpBroadcast.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO"); // Action para diferenciar dos outros serviços
                sentHttpBroadcast.putExtra("Url", "https://mobile.alarme.example/mobile/armadoDesarmado");
                sentHttpBroadcast.putExtra("Host", "10.0.0.151");
                sentHttpBroadcast.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                sentHttpBroadcast.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                sentHttpBroadcast.putExtra("idEmpresa", idEmpresa);
                // idConta and noParticaoAtual are read back from the values just written, so the
                // request concerns the newly chosen account and its first partition.
                sentHttpBroadcast.putExtra("idConta",this.appPreferences.getString("idConta", ""));
                sentHttpBroadcast.putExtra("noParticao",this.appPreferences.getString("noParticaoAtual", ""));
                sentHttpBroadcast.putExtra("token",token);
                startService(sentHttpBroadcast);
            } else {
                this.ShowToastMessage("Sem internet disponível no momento");
            }
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            //  Para que nada volte ao estado anterior
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // finish removes this screen, so back does not return to the account list.
            finish();
        } catch(Exception ex) {
            // Any failure, such as an index out of range, a missing key or bad JSON, keeps the
            // user on this screen, with preferences written before the failure left in place.
            System.out.println(ex);
            this.ShowToastMessage("Houve um erro ao recuperar as informações");
        }

    }
}
