/*
 * Runs the screen for an alarm event on one account and partition, where the user can postpone the
 * alarm by a chosen time or arm the partition. The postpone buttons store the chosen time and open
 * the base password modal with code 1. The arm button opens ModalSenhaArme with code 2. AcaoModal
 * maps code 1 to a postponement request and code 2 to an arm command, each started as an HTTP
 * service intent built from account fields inherited from BaseAlarmeActivity. Replies come back as
 * local broadcasts to the inner HttpReceiver, which is registered in onCreate and unregistered in
 * onDestroy. The receiver hides the progress view and, on success, finishes the treatment or opens
 * the camera grid.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TratamentoActivity extends BaseAlarmeActivity {

    /**
     * One receiver instance serves all three reply actions. A null value means it is not
     * registered: onCreate checks for null before registering, and onDestroy sets it back to null
     * after unregistering.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * Postponement value set by AcaoProrrogar ("N", "30", "60" or "120") and later sent as the
     * "tempo" extra by CriaServiceHttp.
     */
    private String tempo;
    /**
     * Copied from the modal checkbox when the arm password is confirmed. It picks command "6"
     * instead of "1" in CriaServiceHttpArmar.
     */
    private boolean todasParticoes = false;

    // UI references.
    private View layoutProrrogar;
    private View layoutBotoes;
    private View tratamentoProgress;
    private Button buttonArmar;
    private TextView nomeEventoView;
    private TextView infoContaView;

    /**
     * Holds the dialog built by ModalSenhaArme so its button listeners can dismiss it. Each call
     * to ModalSenhaArme replaces it with a new dialog.
     */
    protected AlertDialog modalArmar;

    @Override
    protected int getLayoutResourceId() { return R.layout.activity_tratamento; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //identifica os inputs do sistema
        layoutProrrogar = findViewById(R.id.prorrogacao_layout);
        layoutBotoes = findViewById(R.id.botoes_layout);
        tratamentoProgress = findViewById(R.id.tratamento_progress);
        buttonArmar = (Button) findViewById(R.id.botao_armar_tratamento);
        nomeEventoView = (TextView) findViewById(R.id.nome_evento);
        infoContaView = (TextView) findViewById(R.id.info_conta);

        //se o alarme puder ser armado ele habilitará o botão
        if(podeArmar.equals("1") && verificaSePodeArmarDesarmar()){
            buttonArmar.setClickable(true);
            buttonArmar.setEnabled(true);
            buttonArmar.setAlpha(1f);
        }else{
            buttonArmar.setClickable(false);
            buttonArmar.setEnabled(false);
            buttonArmar.setAlpha(0.5f);
        }

        //monta o texto da conta e partição e o nome do evento
        String textoConta = "Conta: "+nomeConta+"\n";
        // The partition line is added only when noParticao is neither "-1" nor empty. For example,
        // noParticao "2" gives "Conta: X\nPartição: 2 " followed by the partition name.
        if(!noParticao.equals("-1") && !noParticao.isEmpty()){
            textoConta = textoConta + "Partição: "+noParticao +" "+ nomeParticao;
        }

        nomeEventoView.setText("Alarme não ativado");
        infoContaView.setText(textoConta);

        //Registrando receiver do http response
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter =
                    new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PRORROGACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);

            IntentFilter mArmadoDesarmadoIntentFilter =
                    new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mArmadoDesarmadoIntentFilter);

            IntentFilter mCameraIntentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mCameraIntentFilter);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first matching branch runs. Missing alarm configuration sends the user back to
        // MainActivity. Otherwise a pending inspector answer takes priority over a pending modal
        // message.
        if(!VerificaAlarme()){
            //se não tiver a configuração do alarme retorna para a tela principal
            Intent registerIntent = new Intent(getApplicationContext(), MainActivity.class);
            // Clearing the task means Back will not return to this screen after MainActivity
            // opens. finish() then closes this instance as well.
            registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(registerIntent);
            finish();
        }else if(VerificaInspetor()){
            TrataInspetor(tipoResposta);
        }else if(VerificaMensagem()){
            TrataMensagem(mensagemModal);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Unregistrando receivers
        if(mHttpReceiver != null) {
            // If unregistering throws IllegalStateException, only a message is printed. The field
            // stays non-null, because the reset on the next line runs only after a successful
            // unregister.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (final IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    //http response
    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the broadcast action. Each branch reads the "HttpResult" extra as a
            // JSON string and branches on its "message" field.
            String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PRORROGACAO".equals(action)) {
                // The progress view is hidden before the reply is inspected, so the postpone and
                // button layouts come back whatever the outcome.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                // An empty result shows the generic error. Any parse failure, including a body
                // without "message", falls to the catch block and shows the same text.
                if(!"".equals(result)){
                    try{
                        JSONObject jsonResult = new JSONObject(result);
                        String message = jsonResult.getString("message");
                        // In this branch both "OK" and "COACAO_PASSWORD" end the treatment.
                        // "WRONG_PASSWORD" first counts a failed attempt through
                        // IncrementaSenhaErrada and leaves the screen open for another try.
                        if(message.equals("OK")){
                            FinalizarTratamento();
                        }else if(message.equals("WRONG_PASSWORD")){
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }else if(message.equals("COACAO_PASSWORD")){
                            FinalizarTratamento();
                        }else if(message.equals("REDIRECT")){
                            // The reply is handed to Utils.salvarDadosServidor and the user is
                            // asked to retry. Nothing is resent automatically.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")) {
                            // The default text is replaced by the reply's "motivo" only when that
                            // key is present.
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonResult.has("motivo")){
                                motivo = jsonResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }

                    }catch (Exception e){
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }

            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if(!"".equals(result)){
                    try{
                        JSONObject jsonResult = new JSONObject(result);
                        String message = jsonResult.getString("message");
                        if(message.equals("OK")){
                            //se possuir descricao retorna mensagem retornada pela central
                            if(jsonResult.has("descricao")){
                                String descricao = jsonResult.getString("descricao");
                                if(descricao.equals("Central acatou o comando")){
                                    try{
                                        //Marca para recarregar o armado/desarmado
                                        appPreferences.put("armadoDesarmadoLiberado", false);
                                        appPreferences.put("recarregarArmadoDesarmado", true);
                                        Intent lerArmadoDesarmadoIntent =
                                                new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lerArmadoDesarmadoIntent);
                                    }catch(Exception e){
                                        System.out.println("Houve um erro ao salvar as informações - Service");
                                        System.out.println(e.getMessage());
                                    }
                                    FinalizarTratamento();
                                }else{
                                    ShowToastMessage(jsonResult.getString("descricao"));
                                }
                            }else{
                                // An "OK" reply without "descricao" is treated as success: it
                                // shows a toast, marks the same reload flags and finishes the
                                // treatment.
                                ShowToastMessage("Comando enviado com sucesso");
                                try{
                                    //Marca para recarregar o armado/desarmado
                                    appPreferences.put("armadoDesarmadoLiberado", false);
                                    appPreferences.put("recarregarArmadoDesarmado", true);
                                    Intent lerArmadoDesarmadoIntent =
                                            new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lerArmadoDesarmadoIntent);
                                }catch(Exception e){
                                    System.out.println("Houve um erro ao salvar as informações - Service");
                                    System.out.println(e.getMessage());
                                }
                                FinalizarTratamento();
                            }
                        }else if(message.equals("WRONG_PASSWORD")){
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }else if(message.equals("COACAO_PASSWORD")){
                            ShowToastMessage("Comando enviado com sucesso");
                        }else if(message.equals("REDIRECT")){
                            Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonResult.has("motivo")) {
                                motivo = jsonResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else if(message.equals("ERROR")){
                            // "ERROR" shows the reply's own description when it has one, and
                            // otherwise the generic command error.
                            if(jsonResult.has("descricao")){
                                ShowToastMessage(jsonResult.getString("descricao"));
                            }else {
                                ShowToastMessage("Erro ao enviar comando");
                            }
                        }else {
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                // Unlike the other two branches, this one does not call showProgress, because
                // CallCameraActivity never shows the progress view.
                String result = intent.getStringExtra("HttpResult");
                if(!"".equals(result)){
                    try{
                        JSONObject jsonResult = new JSONObject(result);
                        String message = jsonResult.getString("message");
                        if(message.equals("OK")){
                            //Lista de cameras
                            int countCameras = jsonResult.getInt("countCameras");
                            // The "cameras" array is read only when the count is positive. A count
                            // of 0 or below shows a toast and opens nothing.
                            if(countCameras > 0){
                                JSONArray cameras = jsonResult.getJSONArray("cameras");
                                //Inicia GridCamerasActivity com as câmeras
                                startCameras(cameras, countCameras);
                            }else{
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }
                        }else if(message.equals("REDIRECT")){
                            Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonResult.has("motivo")){
                                motivo = jsonResult.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else {
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Não foi possível carregar as câmeras");
                }
            }
        }

    }

    /**
     * Sends the postponement request only when isOnline() is true. Otherwise it shows a toast and
     * leaves the progress view hidden.
     */
    private void CriaServiceHttp(){
        if(isOnline()){
            // The progress view stays visible until HttpReceiver hides it on the
            // RECEIVE_HTTP_PRORROGACAO reply. If no reply arrives, the layouts stay hidden.
            showProgress(true);

            //Chamando service do webservice pra requisitar prorrogacao
            Intent mIntentProrrogacao = new Intent(getApplicationContext(), HttpService.class);
            mIntentProrrogacao.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_PRORROGACAO");
            mIntentProrrogacao.putExtra("Url","https://api.example/mobile/prorrogacao");
            mIntentProrrogacao.putExtra("Host","10.0.0.151");
            mIntentProrrogacao.putExtra("DbUsername","vS0vQB0Ia/AYFw+XT68BMA==");
            mIntentProrrogacao.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
            mIntentProrrogacao.putExtra("idEmpresa",idEmpresaPush);
            mIntentProrrogacao.putExtra("idConta",idContaPush);
            // tempo must already be set by AcaoProrrogar, and password by the base password modal,
            // before this intent is built.
            mIntentProrrogacao.putExtra("tempo",tempo);
            mIntentProrrogacao.putExtra("idMsg",idMsg);
            mIntentProrrogacao.putExtra("token",token);
            mIntentProrrogacao.putExtra("senha",password);
            getApplicationContext().startService(mIntentProrrogacao);

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Starts the arm command through HttpServiceAsync with action "COMANDO", the current partition
     * as "parametro" and an empty bypass zone list. The reply is expected under
     * RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO.
     */
    private void CriaServiceHttpArmar(){
        if(isOnline()){
            showProgress(true);

            Intent mIntentArmadoDesarmado = new Intent(getApplicationContext(), HttpServiceAsync.class);
            mIntentArmadoDesarmado.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            mIntentArmadoDesarmado.putExtra("Url","https://api.example/mobile/automacao");
            mIntentArmadoDesarmado.putExtra("Host","10.0.0.151");
            mIntentArmadoDesarmado.putExtra("DbUsername","vS0vQB0Ia/AYFw+XT68BMA==");
            mIntentArmadoDesarmado.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
            mIntentArmadoDesarmado.putExtra("idEmpresa",idEmpresaPush);
            mIntentArmadoDesarmado.putExtra("idConta",idContaPush);
            mIntentArmadoDesarmado.putExtra("acao","COMANDO");
            // A checked "all partitions" box gives "6". An unchecked or hidden box gives "1".
            mIntentArmadoDesarmado.putExtra("comando",(todasParticoes)?"6":"1");
            mIntentArmadoDesarmado.putExtra("parametro",noParticao);
            mIntentArmadoDesarmado.putExtra("token",token);
            mIntentArmadoDesarmado.putExtra("senha",password);
            mIntentArmadoDesarmado.putExtra("zonasBypass","");
            mIntentArmadoDesarmado.putExtra("idMsg",idMsg);
            getApplicationContext().startService(mIntentArmadoDesarmado);

            //desabilita a liberação do armado e desarmado
            try{
                // The release flag is cleared as soon as the command is sent, not when the reply
                // arrives. Any failure while writing it is silently ignored.
                appPreferences.put("armadoDesarmadoLiberado", false);
            }catch(Exception e){}

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * This handler and the three below are public and take a View, the form android:onClick
     * handlers need. Each passes one fixed postponement value.
     */
    public void ProrrogarHojeNao(View view){
        AcaoProrrogar("N");
    }

    public void Prorrogar30(View view){
        AcaoProrrogar("30");
    }

    public void Prorrogar60(View view){
        AcaoProrrogar("60");
    }

    public void Prorrogar120(View view){
        AcaoProrrogar("120");
    }

    /**
     * The time must be stored before the modal opens, because CriaServiceHttp reads the field only
     * later, after the password is confirmed.
     */
    private void AcaoProrrogar(String tempo){
        this.tempo = tempo;
        ModalSenha(1);
    }

    @Override
    protected void AcaoModal(int codAcao) {
        if(codAcao == 1){
            CriaServiceHttp();
        }else if(codAcao == 2){
            CriaServiceHttpArmar();
        }
    }

    /**
     * Mostra o progresso e esconde os layouts de prorrogação e de botões.
     */
    private void showProgress(final boolean show) {
        tratamentoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        layoutProrrogar.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutBotoes.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Inflates a fresh modal_senha layout on every call, so the checkbox and password field start
     * from the layout's defaults each time.
     */
    protected void ModalSenhaArme(final int codAcao){
        final String moduloAutomacao = this.getModuloAutomacao();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.modal_senha, null);

        //exibe o checkbox de armar todas as particoes para o modulo intelbras
        // The checkbox is shown only for the "intelbras" module when every partition of the
        // account allows arming. The click handler reads it whether it is visible or not.
        if(moduloAutomacao.equals("intelbras") && verificaSePodeArmarDesarmarTodasParticoes()) {
            CheckBox checkboxTodasParticoes = (CheckBox) dialogLayout.findViewById(R.id.checkbox_modal_senha);
            checkboxTodasParticoes.setVisibility(View.VISIBLE);
            checkboxTodasParticoes.setText("Armar todas as partições?");
        }

        dialogLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = null;
                boolean cancel = false;

                // Both views are found from the clicked button's root view, the dialog's own
                // layout, so fields from an earlier dialog are never reused.
                EditText editText = (EditText)view.getRootView().findViewById(R.id.senha_modal);
                CheckBox checkboxTodasParticoes = (CheckBox)view.getRootView().findViewById(R.id.checkbox_modal_senha);

                // Only emptiness and a minimum length are checked. For example, "123" is rejected
                // and "12345" is accepted. On rejection, focus moves to the field showing the
                // error.
                if(TextUtils.isEmpty(editText.getText().toString())){
                    //se o campo estiver vazio dá uma mensagem de erro ao digitar a senha
                    editText.setError("Este campo é obrigatório");
                    focusView = editText;
                    cancel = true;
                }else if(editText.getText().toString().length() < 4){
                    //se tiver menos de 4 caracteres
                    editText.setError("A senha deve conter 4 dígitos");
                    focusView = editText;
                    cancel = true;
                }

                if(cancel){
                    focusView.requestFocus();
                }else{
                    //guarda a senha e a opção de todas as partições e executa a ação
                    modalArmar.dismiss();
                    password = editText.getText().toString();
                    // The checkbox exists in the layout even when hidden, so a hidden box is read
                    // as unchecked and gives false.
                    TratamentoActivity.this.todasParticoes = (checkboxTodasParticoes.isChecked())?true:false;
                    AcaoModal(codAcao);
                }

            }
        });

        dialogLayout.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalArmar.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar arme");
        builder.setView(dialogLayout);
        // Storing the new dialog in modalArmar lets the listeners above, which refer to the field,
        // dismiss the dialog shown now.
        modalArmar = builder.create();
        //mostra o modal
        modalArmar.show();
    }

    public void Armar(View view){
        // Code 2 routes the confirmed password to CriaServiceHttpArmar through AcaoModal.
        ModalSenhaArme(2);
    }

    public void CallAutomacaoActivity(View view){
        // Opens the automation screen for the same account, passing only the company and account
        // ids.
        Intent callAutomacaoActivity = new Intent(this, AutomacaoActivity.class);
        callAutomacaoActivity.putExtra("idEmpresa",idEmpresaPush);
        callAutomacaoActivity.putExtra("idConta",idContaPush);
        startActivity(callAutomacaoActivity);
    }

    /**
     * Requests the camera list without showing progress. The reply is handled in the
     * RECEIVE_HTTP_CAMERA branch of HttpReceiver, which opens the grid when the list is not empty.
     */
    public void CallCameraActivity(View view){
        //Verificando se existe alguma conexão com a internet
        if(isOnline()){
            //Chamando service para realizar a chamada http de camera
            Intent mIntentCameraMulti = new Intent(getApplicationContext(), HttpService.class);
            mIntentCameraMulti.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CAMERA");
            mIntentCameraMulti.putExtra("Url","https://api.example/mobile/cameraMulti");
            mIntentCameraMulti.putExtra("Host","10.0.0.151");
            mIntentCameraMulti.putExtra("DbUsername","vS0vQB0Ia/AYFw+XT68BMA==");
            mIntentCameraMulti.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
            mIntentCameraMulti.putExtra("idEmpresa",idEmpresaPush);
            mIntentCameraMulti.putExtra("idConta",idContaPush);
            getApplicationContext().startService(mIntentCameraMulti);

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public String getModuloAutomacao(){
        // Returns an empty string when the key is absent, so the module comparison in
        // ModalSenhaArme then fails and the checkbox stays hidden.
        String moduloAutomacao = "";
        if(appPreferences.contains("moduloAutomacao")) {
            moduloAutomacao = appPreferences.getString("moduloAutomacao", "");
        }

        return moduloAutomacao;
    }

    public boolean verificaSePodeArmarDesarmar(){
        // Parses the stored "Contas" array, finds the account whose idConta equals idContaPush,
        // then finds the partition matching noParticao. It returns true if that partition has
        // quantidadeUsuarioParticao above 0. For example,
        // [{"noParticao":"1","quantidadeUsuarioParticao":2}] with noParticao "1" gives true.
        boolean podeArmar = false;

        try {
            JSONArray contas = new JSONArray(appPreferences.getString("Contas", ""));

            if (contas.length() > 0) {
                for (int i = 0; i < contas.length(); i++) {
                    JSONObject objConta = contas.getJSONObject(i);
                    if (objConta.getString("idConta").equals(idContaPush)) {
                        JSONArray particoes = objConta.getJSONArray("particoes");
                        for (int j = 0; j < particoes.length(); j++) {
                            JSONObject objParticao = particoes.getJSONObject(j);
                            if (objParticao.getString("noParticao").equals(noParticao)) {
                                if(objParticao.has("quantidadeUsuarioParticao")){
                                    if(objParticao.getInt("quantidadeUsuarioParticao")>0){
                                        // Once a match sets true, later entries cannot set it back
                                        // to false.
                                        podeArmar = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A missing "Contas" value makes JSONArray("") throw. The method then shows a toast
            // and returns false, so the arm button stays disabled.
            e.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme");
        }

        return podeArmar;
    }

    public boolean verificaSePodeArmarDesarmarTodasParticoes(){
        // Starts as true and turns false when any partition of the matching account has no
        // quantidadeUsuarioParticao or a value below 1. With no matching account or no partitions
        // it stays true.
        boolean podeArmarTodas = true;

        try {
            JSONArray contas = new JSONArray(appPreferences.getString("Contas", ""));

            if (contas.length() > 0) {
                for (int i = 0; i < contas.length(); i++) {
                    JSONObject objConta = contas.getJSONObject(i);
                    if (objConta.getString("idConta").equals(idContaPush)) {
                        JSONArray particoes = objConta.getJSONArray("particoes");
                        for (int j = 0; j < particoes.length(); j++) {
                            JSONObject objParticao = particoes.getJSONObject(j);
                            if(objParticao.has("quantidadeUsuarioParticao")){
                                if(objParticao.getInt("quantidadeUsuarioParticao")<1){
                                    podeArmarTodas = false;
                                }
                            }else{
                                podeArmarTodas = false;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // On a parse failure the toast appears and the current value is returned. That value
            // is true when the failure comes before any partition was checked, for example when
            // "Contas" is missing.
            e.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme total");
        }

        return podeArmarTodas;
    }

    public void startCameras(JSONArray cameras, int countCameras){
        // The array is passed as its JSON string along with the count as a separate extra, so
        // GridCamerasActivity must parse it again.
        Intent openGridCamerasActivity = new Intent(getApplicationContext(), GridCamerasActivity.class);
        openGridCamerasActivity.putExtra("cameras",cameras.toString());
        openGridCamerasActivity.putExtra("sizeCameras",countCameras);
        startActivity(openGridCamerasActivity);
    }

}
