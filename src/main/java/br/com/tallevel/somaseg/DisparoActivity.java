/*
 * Shows one alarm event on screen and lets the user settle it through a background HTTP service.
 * onCreate registers one local receiver for two reply actions. It then picks a request kind from
 * the inherited tipoAlarme and starts HttpService with it. Buttons send more requests: OK after a
 * password modal, inspector, and camera list. They also open the history, service order and panic
 * screens. Each reply arrives as a broadcast that HttpReceiver parses as JSON to fill the zone
 * text, end the handling, or show a toast. showProgress swaps the button rows for a spinner while
 * an event request is pending.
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

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used here but not declared here come from BaseAlarmeActivity: tipoAlarme, idEmpresaPush,
 * idContaPush, idMsg, token, password, tipoResposta, mensagemModal and appPreferences.
 */
public class DisparoActivity extends BaseAlarmeActivity {

    /**
     * One receiver instance serves both the event and the camera replies. It stays registered from
     * onCreate until onDestroy sets it back to null.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * The same text view takes the zone list (GETZONAS) or the out-of-hours details
     * (GETDESARMADO), depending on which request was sent.
     */
    private TextView listZonas;
    private View fila1;
    private View fila2;
    private View disparoProgress;
    private TextView descricaoDisparo;

    /**
     * Views must be bound before any request is sent, because CriaServiceHttp calls showProgress
     * at once and that touches fila1, fila2 and disparoProgress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listZonas = findViewById(R.id.list_zonas);
        fila1 = findViewById(R.id.fila1);
        fila2 = findViewById(R.id.fila2);
        disparoProgress = findViewById(R.id.disparo_progress);
        descricaoDisparo = findViewById(R.id.button_descricao_disparo);

        // The same receiver is added under two filters. The single unregisterReceiver call in
        // onDestroy removes it from both.
        if (mHttpReceiver == null) {
            mHttpReceiver = new DisparoActivity.HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_DISPARO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }

        // tipoAlarme must be non-null here, since equals is called on it. Both out-of-hours kinds
        // send request 4 (GETDESARMADO), and a violation sends request 1 (GETZONAS). Any other
        // value sends nothing, leaves the title unchanged and never shows the spinner.
        if (tipoAlarme.equals("DESARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Desarmado fora de hora");
            descricaoDisparo.setText("Informações do Desarme");
        } else if (tipoAlarme.equals("ARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Armado fora de hora");
            descricaoDisparo.setText("Informações do Arme");
        } else if (tipoAlarme.equals("VIOLACAO")) {
            CriaServiceHttp(1);
            setTitle("Disparo");
            descricaoDisparo.setText("Zonas Violadas");
        }
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_disparo;
    }

    /**
     * Runs on every return to the screen, so it checks the alarm state again each time rather than
     * trusting what onCreate saw.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the check fails, MainActivity starts with the task cleared and this screen
        // finishes, so Back cannot return to a stale event.
        if (!VerificaAlarme()) {
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        } else {
            // The inspector state is tested before the pending message, and at most one of the two
            // is handled per resume.
            if (VerificaInspetor()) {
                TrataInspetor(tipoResposta);
            } else if (VerificaMensagem()) {
                TrataMensagem(mensagemModal);
            }
        }
    }

    /**
     * If unregistering throws IllegalStateException, the field keeps its value and only a console
     * line is printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Only code 1 is acted on, and it sends request 2, the OK action carrying the password.
     * TratamentoDisparoOK opens ModalSenha with that same code 1.
     */
    @Override
    protected void AcaoModal(int tipo) {
        if (tipo == 1) {
            CriaServiceHttp(2);
        }
    }

    /**
     * tipo selects the acao extra: 1 is GETZONAS, 2 is OK, 3 is INSPETOR and 4 is GETDESARMADO.
     * Only tipo 2 sends the inherited password; the other kinds send an empty senha. The reply's
     * acao field is matched against these same words in HttpReceiver.
     */
    private void CriaServiceHttp(int tipo) {

        // The spinner is shown before the tipo is checked. A tipo outside 1 to 4 therefore hides
        // the buttons with no request sent, and no reply arrives to restore them.
        showProgress(true);

        if (tipo == 1) {
            Intent mHttpService = new Intent(getApplicationContext(), HttpService.class);
            mHttpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_DISPARO");
            mHttpService.putExtra("Url", "https://mobile.vigilis.example/mobile/disparo");
            mHttpService.putExtra("Host", "10.0.0.151");
            mHttpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mHttpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mHttpService.putExtra("idEmpresa", idEmpresaPush);
            mHttpService.putExtra("idConta", idContaPush);
            mHttpService.putExtra("idMsg", idMsg);
            mHttpService.putExtra("acao", "GETZONAS");
            mHttpService.putExtra("token", token);
            mHttpService.putExtra("senha", "");
            getApplicationContext().startService(mHttpService);

        } else if (tipo == 2) {
            Intent mHttpService = new Intent(getApplicationContext(), HttpService.class);
            mHttpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_DISPARO");
            mHttpService.putExtra("Url", "https://mobile.vigilis.example/mobile/disparo");
            mHttpService.putExtra("Host", "10.0.0.151");
            mHttpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mHttpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mHttpService.putExtra("idEmpresa", idEmpresaPush);
            mHttpService.putExtra("idConta", idContaPush);
            mHttpService.putExtra("idMsg", idMsg);
            mHttpService.putExtra("acao", "OK");
            mHttpService.putExtra("token", token);
            mHttpService.putExtra("senha", password);
            getApplicationContext().startService(mHttpService);

        } else if (tipo == 3) {
            Intent mHttpService = new Intent(getApplicationContext(), HttpService.class);
            mHttpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_DISPARO");
            mHttpService.putExtra("Url", "https://mobile.vigilis.example/mobile/disparo");
            mHttpService.putExtra("Host", "10.0.0.151");
            mHttpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mHttpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mHttpService.putExtra("idEmpresa", idEmpresaPush);
            mHttpService.putExtra("idConta", idContaPush);
            mHttpService.putExtra("idMsg", idMsg);
            mHttpService.putExtra("acao", "INSPETOR");
            mHttpService.putExtra("token", token);
            mHttpService.putExtra("senha", "");
            getApplicationContext().startService(mHttpService);

        } else if (tipo == 4) {
            Intent mHttpService = new Intent(getApplicationContext(), HttpService.class);
            mHttpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_DISPARO");
            mHttpService.putExtra("Url", "https://mobile.vigilis.example/mobile/disparo");
            mHttpService.putExtra("Host", "10.0.0.151");
            mHttpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mHttpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mHttpService.putExtra("idEmpresa", idEmpresaPush);
            mHttpService.putExtra("idConta", idContaPush);
            mHttpService.putExtra("idMsg", idMsg);
            mHttpService.putExtra("acao", "GETDESARMADO");
            mHttpService.putExtra("token", token);
            mHttpService.putExtra("senha", "");
            getApplicationContext().startService(mHttpService);

        }
    }

    /**
     * OK does not send at once; it first asks for the password through ModalSenha with code 1.
     */
    public void TratamentoDisparoOK(View view) {
        ModalSenha(1);
    }

    /**
     * The inspector request needs no password and is sent immediately as request 3.
     */
    public void TratamentoDisparoInspetor(View view) {
        CriaServiceHttp(3);
    }

    /**
     * The camera request carries only the company and account ids. It does not call showProgress,
     * so the buttons stay visible while it runs.
     */
    public void callCameraActivity (View view){

        if(isOnline()){
            Intent mHttpService = new Intent(getApplicationContext(), HttpService.class);
            mHttpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CAMERA");
            mHttpService.putExtra("Url", "https://mobile.vigilis.example/mobile/cameraMulti");
            mHttpService.putExtra("Host", "10.0.0.151");
            mHttpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mHttpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mHttpService.putExtra("idEmpresa", idEmpresaPush);
            mHttpService.putExtra("idConta", idContaPush);
            getApplicationContext().startService(mHttpService);

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }


    }

    /**
     * The history screen gets the same company and account ids as the other screens opened from
     * here.
     */
    public void callHistoricoActivity (View view){

        Intent historicoIntent = new Intent(getApplicationContext(), Historico2Activity.class);
        historicoIntent.putExtra("idEmpresa", idEmpresaPush);
        historicoIntent.putExtra("idConta", idContaPush);
        startActivity(historicoIntent);

    }

    /**
     * The service order screen opens only when verificaPermissaoOS allows it for the current
     * account. Otherwise a toast explains why.
     */
    public void callOsActivity (View view){

        if (verificaPermissaoOS()){
            Intent osIntent = new Intent(getApplicationContext(),SomaOsActivity.class);
            osIntent.putExtra("idEmpresa",idEmpresaPush);
            osIntent.putExtra("idConta",idContaPush);
            startActivity(osIntent);
        }else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vigilis");
        }


    }

    public void callPanicoActivity (View view){

        Intent panicoIntent = new Intent(getApplicationContext(), PanicActivity.class);
        panicoIntent.putExtra("idEmpresa", idEmpresaPush);
        panicoIntent.putExtra("idConta", idContaPush);
        startActivity(panicoIntent);

    }

    /**
     * Runs on the main thread through LocalBroadcastManager, so it can update the views directly.
     * It tells the two reply kinds apart by the intent action.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver () {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_DISPARO".equals(action)) {
                // Every event reply hides the spinner first, whether it succeeds or fails, so the
                // buttons come back in all cases.
                showProgress(false);
                String resultado = intent.getStringExtra("HttpResult");

                // A null result passes this test. new JSONObject(null) then throws, which the
                // catch below turns into the generic error toast.
                if (!"".equals(resultado)) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultado);
                        // A missing message or acao field makes getString throw JSONException,
                        // which is also caught below.
                        String resultadoAcao = jsonObject.getString("message");

                        // With message OK, the acao field says which request was answered.
                        // GETZONAS and GETDESARMADO fill the text view, while OK, INSPETOR and any
                        // other acao finish the handling.
                        if (resultadoAcao.equals("OK")) {
                            String acao = jsonObject.getString("acao");

                            if (acao.equals("GETZONAS")) {
                                String zonas = jsonObject.getString("zonas");
                                listZonas.setText(zonas);

                            } else if (acao.equals("OK")) {
                                FinalizarTratamento();

                            } else if (acao.equals("INSPETOR")) {
                                FinalizarTratamento();

                            } else if (acao.equals("GETDESARMADO")) {
                                String desarmado = jsonObject.getString("desarmado");
                                listZonas.setText(desarmado);

                            } else {
                                FinalizarTratamento();
                            }

                        } else if (resultadoAcao.equals("WRONG_PASSWORD")) {
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");

                        } else if (resultadoAcao.equals("COACAO_PASSWORD")) {
                            FinalizarTratamento();

                        } else if (resultadoAcao.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (resultadoAcao.equals("MIGRANDO")) {
                            String mensagem = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo"))
                                mensagem = jsonObject.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        } else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }


            } else if("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA".equals(action)){

                // Camera replies never touch the spinner, matching callCameraActivity, which never
                // showed it.
                String resultado = intent.getStringExtra("HttpResult");

                if (!"".equals(resultado)) {
                    try {

                        JSONObject jsonObject = new JSONObject(resultado);
                        String resultadoAcao = jsonObject.getString("message");

                        if(resultadoAcao.equals("OK")){

                            // getInt throws if countCameras is missing, which leads to the camera
                            // error toast.
                            int countCameras = jsonObject.getInt("countCameras");

                            // A count of zero or less shows the no-cameras toast, and the cameras
                            // array is not read.
                            if (countCameras > 0){
                                JSONArray cameras = jsonObject.getJSONArray("cameras");
                                startCameras(cameras,countCameras);
                            }else{
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }


                        }else if (resultadoAcao.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (resultadoAcao.equals("MIGRANDO")) {
                            String mensagem = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo"))
                                mensagem = jsonObject.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }  else{
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }



                    } catch (Exception e){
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
     * true hides both button rows and shows the spinner, and false does the reverse. The two
     * states never show both at once.
     */
    private void showProgress(boolean showProgress) {
        fila1.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        fila2.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        disparoProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * The array travels as a JSON string with its count alongside, so GridCamerasActivity has to
     * parse it back.
     */
    public void startCameras(JSONArray cameras, int countCameras){
        Intent activity = new Intent(getApplicationContext(),GridCamerasActivity.class);
        activity.putExtra("cameras", cameras.toString());
        activity.putExtra("sizeCameras",countCameras);
        startActivity(activity);

    }

    /**
     * Decides from the saved Contas JSON array whether the current account may open service
     * orders. Only the first entry whose idConta matches decides the result.
     */
    protected boolean verificaPermissaoOS(){
        try{

            // A missing Contas key is reported with a toast. An entry list with no matching
            // account returns false at the end without any toast.
            if (appPreferences.contains("Contas")){

                String stringjsonConta = appPreferences.getString("Contas","");
                JSONArray contas = new JSONArray(stringjsonConta);
                int tamanhojsonConta = contas.length();
                // The ids are compared as strings, so idContaPush 42 matches only an entry whose
                // idConta reads "42".
                String idContaAtual = String.valueOf(idContaPush);

                for(int i = 0; i < tamanhojsonConta; i++){
                    JSONObject conta = contas.getJSONObject(i);
                    if(conta.getString("idConta").equals(idContaAtual)){
                        // temMakaw 1 with temContrato 1 gives true, and temMakaw 0 gives true
                        // whatever temContrato is. Every other mix gives false, for example
                        // temMakaw 1 with temContrato 0.
                        if ((conta.getInt("temMakaw") == 1) && (conta.getInt("temContrato") == 1)){
                            return true;
                        } else if (conta.getInt("temMakaw") == 0){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
            } else{
                //Houve um erro
                ShowToastMessage("Houve um erro ao recuperar as informações");
                return false;
            }

        }catch (Exception e){
            // Any parse failure, such as malformed Contas text or a missing temMakaw field, ends
            // up here with a toast and false.
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }

        return false;
    }

}
