/*
 * Shows one incoming alarm, chosen by the inherited tipoAlarme, and lets the user accept it,
 * ignore it or, for battery, power and communication faults, open a service order instead. Each
 * choice starts HttpService with an action and request extras. The service's answer comes back as
 * a local broadcast that the inner HttpReceiver handles, reading the JSON "message" field to move
 * to another screen, clear the alarm or show a toast. onCreate sets the texts and the geraOs and
 * motivoOs flags that Aceitar and Ignorar later read, and onResume reroutes when the alarm was
 * already accepted or is no longer pending. For an out-of-base panic, the button instead fetches
 * the latest location and opens it in a maps app.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class AceiteAlarmeActivity extends BaseAlarmeActivity {

    /**
     * Registered in onCreate for all four reply actions and unregistered in onDestroy; it is set
     * back to null only after a successful unregister.
     */
    public HttpReceiver mHttpReceiver;
    private View buttonAceitar;
    private View buttonIgnorar;
    private TextView nomeAlarme;
    private TextView detalhesAlarme;
    private ProgressDialog progressDialog;
    /**
     * Set true only for BATERIABAIXA, AC and FALHACOMUNICACAO. It switches Aceitar to the
     * service-order request and makes Ignorar call the server instead of clearing the alarm
     * locally.
     */
    private boolean geraOs = false;
    /**
     * Sent as the "motivo" extra of the service-order request; it is assigned only in the branches
     * that set geraOs, so it is null for every other type.
     */
    private String motivoOs;
    /**
     * Coordinates are held as text. The empty start value reads as 0 through getDouble, so
     * Localizacao treats them as absent until they are filled from the push preferences or from
     * the location reply.
     */
    private String latitudeCliente = "";
    private String longitudeCliente = "";
    /**
     * Text shown in detalhesAlarme. It always starts with the account line, and the partition or
     * an estimated address may be appended to it.
     */
    private String infoConta = "";

    /*
    *  Metodos de ciclo de vida
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run first, because the view lookups and the inherited alarm fields below are used
        // only after it returns.
        super.onCreate(savedInstanceState);

        buttonAceitar = findViewById(R.id.button_aceitar);
        buttonIgnorar = findViewById(R.id.button_ignorar);
        nomeAlarme = (TextView) findViewById(R.id.nome_alarme);
        detalhesAlarme = (TextView) findViewById(R.id.detalhes_alarme);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando informação");
        // A touch outside cannot close the dialog, so only the offline branches of the request
        // methods or the reply handlers take it down.
        progressDialog.setCanceledOnTouchOutside(false);

        // tratamento pré carregado do alarme
        infoConta = "Conta: " + nomeConta + "\n";

        // Each known type code sets its own title, and most also show the account details. Any
        // unknown code falls to the final else.
        if(tipoAlarme.equals("NARM")){
            nomeAlarme.setText("Alarme não ativado");
            // The partition is added only when noParticao is neither "-1" nor empty; for example
            // "2" with name "Loja" appends "Partição: 2 Loja".
            if(!noParticao.equals("-1") && !noParticao.isEmpty()){
                infoConta += "Partição: " + noParticao + " " + nomeParticao;
            }
            detalhesAlarme.setText(infoConta);
        }
        else if(tipoAlarme.equals("DESARMADOFORAHORA")){
            nomeAlarme.setText("Desarmado fora de hora");
            detalhesAlarme.setText(infoConta);
        }
        else if(tipoAlarme.equals("ARMADOFORAHORA")){
            nomeAlarme.setText("Armado fora de hora");
            detalhesAlarme.setText(infoConta);
        }
        else if(tipoAlarme.equals("VIOLACAO")){
            nomeAlarme.setText("Violação");
            detalhesAlarme.setText(infoConta);
        }
        else if(tipoAlarme.equals("BATERIABAIXA")){
            nomeAlarme.setText("Bateria baixa");
            detalhesAlarme.setText(infoConta);

            ((Button)buttonAceitar).setText("Abrir OS");
            // With geraOs set, the relabelled button sends a service-order request with the reason
            // below instead of a plain accept.
            geraOs = true;
            motivoOs = "BATERIA BAIXA";
        }
        else if(tipoAlarme.equals("AC")){
            nomeAlarme.setText("Falha de energia elétrica");
            detalhesAlarme.setText(infoConta);

            ((Button)buttonAceitar).setText("Abrir OS");
            geraOs = true;
            motivoOs = "FALHA ENERGIA ELÉTRICA";
        }
        else if(tipoAlarme.equals("FALHACOMUNICACAO")){
            nomeAlarme.setText("Sem comunicação com a central");
            detalhesAlarme.setText(infoConta);

            ((Button)buttonAceitar).setText("Abrir OS");
            geraOs = true;
            motivoOs = "FALHA COMUNICAÇÃO";
        }
        else if(tipoAlarme.equals("PANICOFORABASE")){
                // The panic case fills the title and details from push data and keeps geraOs
                // false, so Ignorar only clears the alarm locally.
                geraOs = false;
                getDadosPushPanico();

                ((Button)buttonAceitar).setText("Localização");

                ((Button)buttonAceitar).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CriaServiceHttpDados();
                    }
                });

        }
        else{
            // Unknown codes leave geraOs false, so accepting sends the plain accept request.
            nomeAlarme.setText("Alarme não identificado");
            detalhesAlarme.setText("Nenhum detalhe informado.");
        }

        // The field belongs to the instance, so it is null on each new activity. A single receiver
        // object is registered under four filters.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter iFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME");
            // Local broadcasts reach only receivers in this process; the service is expected to
            // answer under these RECEIVE_ actions.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);

            iFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);

            iFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GERAR_OS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);

            iFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);
        }
    }

    @Override
    protected void AcaoModal(int IdBotao) {
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_aceite_alarme;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An accepted NARM goes to TratamentoActivity, and VIOLACAO and the two schedule types go
        // to DisparoActivity. Other types stay here. NEW_TASK with CLEAR_TASK empties the current
        // task first, so Back does not return to this screen.
        if (alarmeAceito == 1) {//caso o alarme já tenha sido aceito, redireciona retornando o layout
            if(tipoAlarme.equals("NARM")){
                Intent i = new Intent(getApplicationContext(), TratamentoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
            else if(tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")){
                Intent i = new Intent(getApplicationContext(), DisparoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        } else {
            // A missing "alarme" preference counts as 0, meaning no alarm is pending, and the
            // screen leaves for MainActivity.
            int alarme = 0;//0 caso não exista nenhum alarme pendente
            if (appPreferences.contains("alarme")) {
                alarme = appPreferences.getInt("alarme", 0);
            }
            if (alarme == 0) {//caso o alarme já tenha sido finalizado
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A single unregister call removes the receiver from all four filters it was registered
        // under.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                // If unregistering throws, mHttpReceiver keeps its value.
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /*
     * Metodos de botões
     */
    public void Aceitar(View v) {
        // The dialog is shown before the request. It is closed either by the offline branch of the
        // chosen request method or by the reply handler.
        progressDialog.show();

        if(!geraOs) {
            CriaServiceHttp();
        }else{
            CriaServiceHttpOS();
        }
    }

    public void Ignorar(View v) {

        // Service-order alarms tell the server about the ignore. Every other type only clears
        // local alarm data and returns to MainActivity without a request.
        if(geraOs) {
            progressDialog.show();
            CriaServiceHttpIgnorar();
        }else{
            ApagarInfoAlarme();
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    public void Localizacao(){
        // Both coordinates must parse to nonzero numbers. An empty, unparsable or exactly 0 value
        // counts as missing: "-23.5" and "-46.6" pass, while "" and "-46.6" show the toast.
        if((getDouble(latitudeCliente) != 0) && (getDouble(longitudeCliente) != 0)) {
            //Criando a Uri com base nas coordenadas informadas
            Uri localizacao = Uri.parse("geo:" + latitudeCliente + "," + longitudeCliente
                    + "?q=" + latitudeCliente + "," + longitudeCliente + Uri.encode("(Localização estimada)") );

            //Criando a Intent para mostrar no Maps
            Intent mapa = new Intent(Intent.ACTION_VIEW, localizacao);
            // The intent is limited to that one package. resolveActivity returns null when no
            // matching app is installed, and that case shows the install toast.
            mapa.setPackage("com.google.android.apps.maps");

            if (mapa.resolveActivity(getPackageManager()) != null) {
                startActivity(mapa);
            } else {
                ShowToastMessage("Instale o aplicativo Google Maps");
            }
        }else{
            ShowToastMessage("O Cliente não possui latitude / longitude informada!");
        }
    }

    /**
     * Reads push data from preferences, with each piece guarded by contains. The title changes
     * only if push_mensagem exists, the address is added only when all five keys exist, and the
     * coordinates are taken only when both exist. An exception keeps the steps already applied.
     */
    public void getDadosPushPanico(){
        try {
            if (appPreferences.contains("push_mensagem")) {
                nomeAlarme.setText(appPreferences.getString("push_mensagem", "Contato em pânico fora da base"));
            }

            if (appPreferences.contains("push_ruaEstimadaPanico") && appPreferences.contains("push_numeroEstimadoPanico")
                    && appPreferences.contains("push_bairroEstimadoPanico") && appPreferences.contains("push_cidadeEstimadaPanico")
                    && appPreferences.contains("push_estadoEstimadoPanico") ) {

                infoConta += "Endereço ESTIMADO: \n";
                infoConta += "\r\rRua: " + appPreferences.getString("push_ruaEstimadaPanico", "") + "\n";
                infoConta += "\r\rNúmero: " + appPreferences.getString("push_numeroEstimadoPanico", "") + "\n";
                infoConta += "\r\rBairro: " + appPreferences.getString("push_bairroEstimadoPanico", "") + "\n";
                infoConta += "\r\rCidade: " + appPreferences.getString("push_cidadeEstimadaPanico", "") + "\n";
                infoConta += "\r\rEstado: " + appPreferences.getString("push_estadoEstimadoPanico", "") + "\n";
            }
            // The details are set even without an address, and then show only the account line.
            detalhesAlarme.setText(infoConta);

            if (appPreferences.contains("push_latitudePanico") && appPreferences.contains("push_longitudePanico") ) {

                latitudeCliente = appPreferences.getString("push_latitudePanico","");
                longitudeCliente = appPreferences.getString("push_longitudePanico","");
            }
        } catch (Exception ex) {
            ShowToastMessage("Falha ao buscar dados da push");
            System.out.println("Falha ao buscar dados da push");
            System.out.println(ex);
        }
    }

    /*
     * Métodos de Serviços (HTTP)
     */
    private void CriaServiceHttp() {
        // Each request checks connectivity first. When offline it dismisses the dialog, since no
        // reply broadcast will come.
        if (isOnline()) {
            Intent i = new Intent(getApplicationContext(), HttpService.class);

            // The action selects the request inside HttpService. Its result is handled by the
            // RECEIVE_ counterpart in HttpReceiver.
            i.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ACEITAR_ALARME");

            i.putExtra("Url", "https://mobile.monitoramento.example/mobile/aceitarAlarme");
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            // The company, message and account ids and the token come from inherited fields.
            i.putExtra("idEmpresa", idEmpresaPush);
            i.putExtra("idMsg", idMsg);
            i.putExtra("idConta", idContaPush);
            i.putExtra("token", token);

            getApplicationContext().startService(i);
        } else {
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpOS() {
        if (isOnline()) {
            Intent i = new Intent(getApplicationContext(), HttpService.class);

            i.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GERAR_OS");

            i.putExtra("Url", "https://mobile.monitoramento.example/mobile/gerarOs");
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresaPush);
            i.putExtra("idMsg", idMsg);
            i.putExtra("idConta", idContaPush);
            i.putExtra("token", token);
            // Only the service-order request carries the reason.
            i.putExtra("motivo", motivoOs);

            getApplicationContext().startService(i);
        } else {
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpIgnorar() {
        if (isOnline()) {
            Intent i = new Intent(getApplicationContext(), HttpService.class);

            i.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_IGNORAR_ALARME");

            // The ignore request sends the same ids and token as the accept request.
            i.putExtra("Url", "https://mobile.monitoramento.example/mobile/ignorarTratamento");
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresaPush);
            i.putExtra("idMsg", idMsg);
            i.putExtra("idConta", idContaPush);
            i.putExtra("token", token);

            getApplicationContext().startService(i);
        } else {
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpDados() {
            // Sets the text the dialog shows while the location request runs.
            progressDialog.setMessage("Obtendo última localização do contato");
            progressDialog.show();

            Intent i = new Intent(getApplicationContext(), HttpService.class);

            i.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");

            i.putExtra("Url", "https://mobile.monitoramento.example/mobile/getUltimaLocalizacaoPanico");
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            // Only the company and message ids are sent here, without the account id or the token.
            i.putExtra("idEmpresa", idEmpresaPush);
            i.putExtra("idMsg", idMsg);

            getApplicationContext().startService(i);
    }

    /**
     * Any exception from parsing, including empty or null input, leaves 0: "abc" gives 0 and
     * "-23.55" gives -23.55. Callers therefore treat 0 as "no value".
     */
    public double getDouble(String stringToConvert){

        double returnValue = 0;

        try{
            returnValue = Double.parseDouble(stringToConvert);
        }catch (Exception ex){
            // valor inválido: mantém 0
        }

    return returnValue;
}

    /*
       * Classes Receiver
       */
    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the handler can touch views,
            // start activities and call finish directly.
            final String action = intent.getAction();

            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME".equals(action)) {
                progressDialog.hide();
                progressDialog.dismiss();

                // An empty result gives the error toast. A null result passes this check, but
                // building the JSONObject then throws, and the catch shows the same toast.
                String retorno = intent.getStringExtra("HttpResult");
                if (!"".equals(retorno)) {

                    try {
                        JSONObject json = new JSONObject(retorno);
                        String message = json.getString("message");

                        if (message.equals("OK")) {
                            // Storing alarmeAceito as 1 lets onResume send a reopened screen
                            // straight to the next step.
                            appPreferences.put("alarmeAceito", 1);

                            // After OK, only these four types move on; for any other type the
                            // screen stays open.
                            if (tipoAlarme.equals("NARM")) {
                                Intent i = new Intent(getApplicationContext(), TratamentoActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(i);
                                finish();
                            } else if (tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")) {
                                Intent i = new Intent(getApplicationContext(), DisparoActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(i);
                                finish();
                            }
                        } else if (message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");

                            ApagarInfoAlarme();
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String migMessage = "No momento seu acesso está indisponível";
                            if(json.has("motivo")) {
                                migMessage = json.getString("motivo");
                            }
                            ShowToastMessage(migMessage);
                            System.out.println(migMessage);
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception ex) {
                        // Reached on malformed JSON or a missing "message" key, both of which
                        // throw from the org.json calls.
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME".equals(action)){
                // The ignore reply: OK and IGNORAR both clear the alarm and return to
                // MainActivity, differing only in the toast.
                progressDialog.hide();
                progressDialog.dismiss();

                String retorno = intent.getStringExtra("HttpResult");
                if (!"".equals(retorno)) {

                    try {
                        JSONObject json = new JSONObject(retorno);
                        String message = json.getString("message");

                        if (message.equals("OK")) {
                            ShowToastMessage("Alarme ignorado com sucesso");

                            ApagarInfoAlarme();
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else if (message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");

                            ApagarInfoAlarme();
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String migMessage = "No momento seu acesso está indisponível";
                            if(json.has("motivo")) {
                                migMessage = json.getString("motivo");
                            }
                            ShowToastMessage(migMessage);
                            System.out.println(migMessage);
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }

            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GERAR_OS".equals(action)) {
                // The service-order reply, handled like the ignore reply; OK also ends the alarm
                // locally.
                progressDialog.hide();
                progressDialog.dismiss();

                String retorno = intent.getStringExtra("HttpResult");
                if (!"".equals(retorno)) {

                    try {
                        JSONObject json = new JSONObject(retorno);
                        String message = json.getString("message");

                        if (message.equals("OK")) {
                            ShowToastMessage("Pedido de Ordem de Serviço encaminhado com sucesso.");

                            ApagarInfoAlarme();
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else if (message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");

                            ApagarInfoAlarme();
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String migMessage = "No momento seu acesso está indisponível";
                            if(json.has("motivo")) {
                                migMessage = json.getString("motivo");
                            }
                            ShowToastMessage(migMessage);
                            System.out.println(migMessage);
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }

            }else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO".equals(action)) {
                // This dialog is only hidden here, while the other replies also dismiss theirs.
                if (progressDialog.isShowing()) {
                    progressDialog.hide();
                }

                String retorno = intent.getStringExtra("HttpResult");
                if (!"".equals(retorno)) {

                    try {
                        JSONObject json = new JSONObject(retorno);
                        String message = json.getString("message");

                        if (message.equals("OK")) {

                            // se lat / long for zero e chegar alguma informação
                            // OU
                            // se a lat for diferente de 0 e vir qualquer outra informação
                            if((getDouble(latitudeCliente) == 0) || (getDouble(json.getString("latitude")) != 0)) {
                                    latitudeCliente = json.getString("latitude");
                            }

                            // se lng for zero e chegar alguma informação
                            // OU
                            // se a lng for diferente de 0 e vir qualquer outra informação
                            if((getDouble(longitudeCliente) == 0) || (getDouble(json.getString("longitude")) != 0)) {
                                longitudeCliente = json.getString("longitude");
                            }

                            // The address text is rebuilt only when at least one returned
                            // coordinate is nonzero. It restarts from the account line, so any
                            // address appended from push data is dropped.
                            if( (getDouble(json.getString("latitude")) != 0) || (getDouble(json.getString("longitude")) != 0))
                            {
                                // incluindo informações do alarme em texto
                                infoConta = "Conta: " + nomeConta + "\n";
                                infoConta +=  "Endereço ESTIMADO: \n";
                                infoConta +=  "\r\rRua: " + json.getString("ruaEstimada") + "\n";
                                infoConta +=  "\r\rNúmero: " + json.getString("numeroEstimado") + "\n";
                                infoConta +=  "\r\rBairro: " + json.getString("bairroEstimado") + "\n";
                                infoConta +=  "\r\rCidade: " + json.getString("cidadeEstimada") + "\n";
                                infoConta +=  "\r\rEstado: " + json.getString("estadoEstimado") + "\n";

                                detalhesAlarme.setText(infoConta);
                            }
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String migMessage = "No momento seu acesso está indisponível";
                            if(json.has("motivo")) {
                                migMessage = json.getString("motivo");
                            }
                            ShowToastMessage(migMessage);
                            System.out.println(migMessage);
                        } else {
                            // Any other message, IGNORAR included, ends here without touching the
                            // coordinates.
                            ShowToastMessage("Não foi possível obter uma localização mais recente para este alarme");
                        }

                    } catch (Exception ex) {
                        ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                }

                // Runs after every outcome, errors included, so the map opens with whichever
                // coordinates are held at that moment, possibly the ones from the push.
                Localizacao();
            }
        }
    }


}
