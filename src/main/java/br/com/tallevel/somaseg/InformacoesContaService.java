/*
 * Stores the user's account list and the active account's settings from account-list HTTP results
 * that arrive while the service runs. onCreate registers a local broadcast receiver for those
 * results and schedules a repeating wakeup alarm that broadcasts to AlarmReceiver; onDestroy
 * undoes both. When a result arrives, HttpAlarmReceiver parses the JSON and stores the whole
 * account array. It then picks the active account (the stored idConta if it is in the list,
 * otherwise the first) and writes that account's feature flags, chosen partition and cameras into
 * the shared AppPreferences. Other message values only log, except REDIRECT, which hands the
 * response to Utils.salvarDadosServidor.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started, not bound, service; its state is the receiver, alarm and preference objects below,
 * created in onCreate and released in onDestroy.
 */
public class InformacoesContaService extends Service {
    /**
     * Null until onCreate registers it; set back to null only after a successful unregister in
     * onDestroy.
     */
    public HttpAlarmReceiver mHttpReceiver;

    /**
     * Set together with alarmIntent in onCreate, so a non-null alarmMgr in onDestroy means
     * alarmIntent holds the PendingIntent to cancel.
     */
    public AlarmManager alarmMgr;
    public PendingIntent alarmIntent;

    /**
     * Shared store that the inner receiver writes every result key into.
     */
    public AppPreferences appPreferences;

    /**
     * Returning null means clients cannot bind; the service is used only through start requests.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and so re-registers the receiver and reschedules the alarm. The incoming intent itself
     * is ignored.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Must be assigned before the receiver is registered, since onReceive writes through this
        // field.
        appPreferences = new AppPreferences(getApplicationContext());

        // Fields start null for each new service instance, so this guard registers one receiver
        // per instance.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();

            // The action string must match the one checked in onReceive; with
            // LocalBroadcastManager only broadcasts sent inside this app's process reach the
            // receiver.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }

        // The alarm is held by the system through the PendingIntent, so it keeps firing until
        // cancelled in onDestroy.
        if(alarmMgr == null){
            alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // Explicit component target, so only AlarmReceiver gets this broadcast; the action
            // string tags it.
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND_INFO_CONTA");
            // Request code 0 with the same intent yields the same PendingIntent each time, and
            // FLAG_UPDATE_CURRENT refreshes its extras; setRepeating with that PendingIntent
            // replaces any earlier alarm rather than adding another. The first trigger is
            // elapsedRealtime() itself, so it fires at once, and the WAKEUP type wakes the device
            // at each 600000 ms (10 × 60 × 1000) interval.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Repeats every 10 minutes
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    600000L, alarmIntent);
        }
    }

    /**
     * Undoes onCreate's registrations so neither the receiver nor the alarm outlives the service.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        // If unregistering throws IllegalStateException, only a log line is printed and
        // mHttpReceiver keeps its value.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

        // Cancelling with the same PendingIntent removes the repeating alarm scheduled in
        // onCreate.
        if(alarmMgr != null){
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Non-static inner class so it can reach the service's appPreferences and
     * getApplicationContext.
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {
        /**
         * Every branch either writes preferences or logs; nothing is sent back to the sender, and
         * exceptions are caught here rather than propagated.
         */
        @Override public void onReceive(Context context, Intent intent) {

            // Rechecks the action, so any other intent delivered to this receiver is ignored.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(intent.getAction())) {
                // The JSON text arrives in the "HttpResult" extra; a missing extra gives null.
                String resultado = intent.getStringExtra("HttpResult");

                // Only an exactly empty string counts as an empty response; any other text,
                // including one that fails to parse, goes down the JSON path and its errors end in
                // the outer catch.
                if (!"".equals(resultado)) {
                    try {
                        System.out.println(resultado);
                        JSONObject status = new JSONObject(resultado);
                        // getString throws when "message" is absent, which also lands in the outer
                        // catch.
                        String message = status.getString("message");

                        // Expected shape here: {"message":"OK","contas":[{account fields,
                        // "particoes":[...], "cameras":[...]}, ...]}.
                        if(message.equals("OK")){
                            // This inner try means a bad or missing field in an account only logs;
                            // keys already written before the failure stay written, since the puts
                            // are not rolled back.
                            try{
                                JSONArray contas = status.getJSONArray("contas");
                                // The full array is stored first, even when empty, so "Contas"
                                // mirrors the latest OK response whose "contas" array parsed.
                                appPreferences.put("Contas", contas.toString());
                                // With an empty array nothing else changes, so the active-account
                                // keys keep their previous values.
                                if(contas.length() > 0){
                                    // Defaults to "" when no id is stored yet, which routes to the
                                    // first-account branch below.
                                    String idContaPref = "";
                                    if(appPreferences.contains("idConta")){
                                        idContaPref = appPreferences.getString("idConta", "");
                                    }

                                    // A stored id selects the matching account; with no stored id
                                    // the first account becomes active.
                                    if(!idContaPref.equals("")){
                                        boolean achou = false;
                                        // The loop does not stop at a match; if two accounts share
                                        // an id, the later one's values overwrite the earlier
                                        // one's. Example: three accounts with the stored id at
                                        // index 1 give indexContaAtiva 1 and that account's flags.
                                        for(int i = 0; i < contas.length(); i++) {
                                            JSONObject conta = contas.getJSONObject(i);
                                            if(conta.getString("idConta").equals(idContaPref)) {
                                                // idConta is not rewritten here because it already
                                                // equals the stored value.
                                                appPreferences.put("indexContaAtiva", i);
                                                appPreferences.put("nomeConta", conta.getString("nomeConta"));
                                                // org.json getInt accepts a number or a numeric
                                                // string such as "1" and throws otherwise, which
                                                // skips the remaining writes via the inner catch.
                                                appPreferences.put("temMakaw", conta.getInt("temMakaw"));
                                                appPreferences.put("temPanico", conta.getInt("temPanico"));
                                                appPreferences.put("temCamera", conta.getInt("temCamera"));
                                                appPreferences.put("temOs", conta.getInt("temOs"));
                                                appPreferences.put("temHistorico", conta.getInt("temHistorico"));
                                                appPreferences.put("temBoleto", conta.getInt("temBoleto"));
                                                appPreferences.put("temSac", conta.getInt("temSac"));
                                                appPreferences.put("temPlano", conta.getInt("temPlano"));
                                                appPreferences.put("temAutomacao", conta.getInt("temAutomacao"));
                                                appPreferences.put("temPgm", conta.getInt("temPgm"));
                                                appPreferences.put("temComercial", conta.getInt("temComercial"));
                                                appPreferences.put("temEmergencia", conta.getInt("temEmergencia"));
                                                appPreferences.put("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                                appPreferences.put("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                                appPreferences.put("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                                appPreferences.put("temContrato", conta.getInt("temContrato"));
                                                appPreferences.put("pushAtiva", conta.getInt("pushAtiva"));
                                                appPreferences.put("temProvidencia", conta.getInt("temProvidencia"));
                                                appPreferences.put("temUsuario", conta.getInt("temUsuario"));
                                                appPreferences.put("temZona", conta.getInt("temZona"));
                                                appPreferences.put("temFoto", conta.getInt("temFoto"));
                                                // Read as a string, unlike the integer flags above.
                                                appPreferences.put("moduloAutomacao", conta.getString("moduloAutomacao"));


                                                // A missing "particoes" key throws; an empty array
                                                // skips partition selection and leaves the previous
                                                // partition keys untouched.
                                                JSONArray particoes = conta.getJSONArray("particoes");
                                                if(particoes.length() > 0){
                                                    // Stored partition number, "" when none is saved
                                                    // yet.
                                                    String noParticao = "";
                                                    if(appPreferences.contains("noParticaoAtual")){
                                                        noParticao = appPreferences.getString("noParticaoAtual", "");
                                                    }

                                                    // The whole partition list of the active account is
                                                    // saved before one is chosen.
                                                    appPreferences.put("ParticoesContaAtual",
                                                            particoes.toString());

                                                    boolean achouParticao = false;
                                                    // A stored null or empty number skips the search and
                                                    // falls through to the first partition.
                                                    if(noParticao != null && !noParticao.equals("")) {
                                                        // Unlike the account loop, this one stops at the
                                                        // first partition whose number matches.
                                                        for (int j = 0; j < particoes.length() && !achouParticao; j++) {
                                                            JSONObject particao = particoes.getJSONObject(j);
                                                            // The match is plain string equality, so "1" and
                                                            // "01" are different numbers.
                                                            if (noParticao.equals(particao.getString("noParticao"))) {
                                                                appPreferences.put("nomeParticaoAtual",
                                                                        particao.getString("nome"));

                                                                appPreferences.put("noParticaoAtual",
                                                                        particao.getString("noParticao"));

                                                                // armadoDesarmado is read as text (getString also
                                                                // converts a JSON number to text) and stored as an
                                                                // int; a non-numeric value throws
                                                                // NumberFormatException into the inner catch.
                                                                appPreferences.put("ArmadoDesarmado",
                                                                        Integer.parseInt(particao.getString("armadoDesarmado")));

                                                                // Partitions without the count field get 0, so this
                                                                // key is set whenever a partition is chosen.
                                                                if(particao.has("quantidadeUsuarioParticao")) {
                                                                    appPreferences.put("quantidadeUsuarioParticao",
                                                                            Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                                                }
                                                                else {
                                                                    appPreferences.put("quantidadeUsuarioParticao", 0);
                                                                }

                                                                achouParticao = true;
                                                            }
                                                        }
                                                    }
                                                    // Fallback when no number was stored or it is not in
                                                    // the list: the first partition becomes current.
                                                    // Example: a stored "3" against partitions ["1","2"]
                                                    // selects "1".
                                                    if(!achouParticao){
                                                        JSONObject particao = particoes.getJSONObject(0);
                                                        appPreferences.put("nomeParticaoAtual",
                                                                particao.getString("nome"));

                                                        appPreferences.put("noParticaoAtual",
                                                                particao.getString("noParticao"));

                                                        appPreferences.put("ArmadoDesarmado",
                                                                Integer.parseInt(particao.getString("armadoDesarmado")));

                                                        if(particao.has("quantidadeUsuarioParticao")) {
                                                            appPreferences.put("quantidadeUsuarioParticao",
                                                                    Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                                        }
                                                        else {
                                                            appPreferences.put("quantidadeUsuarioParticao", 0);
                                                        }
                                                    }
                                                }

                                                // Cameras are stored only when the list is
                                                // non-empty; an empty list leaves any previously
                                                // stored CamerasContaAtual in place, and a missing
                                                // key throws into the inner catch.
                                                JSONArray cameras = conta.getJSONArray("cameras");
                                                if(cameras.length() > 0){
                                                    appPreferences.put("CamerasContaAtual",
                                                            cameras.toString());
                                                }
                                                // Marks the match; an exception earlier in this
                                                // iteration also skips the fallback below, because
                                                // the inner catch ends all processing.
                                                achou = true;
                                            }
                                        }
                                        // The stored id is not in the list, so the first account
                                        // becomes active.
                                        if(!achou){
                                            // Same writes as the matched case but for index 0,
                                            // plus idConta, so the next result will look up this
                                            // account.
                                            appPreferences.put("indexContaAtiva", 0);

                                            JSONObject conta = contas.getJSONObject(0);
                                            appPreferences.put("nomeConta", conta.getString("nomeConta"));
                                            appPreferences.put("idConta", conta.getString("idConta"));
                                            appPreferences.put("temMakaw", conta.getInt("temMakaw"));
                                            appPreferences.put("temPanico", conta.getInt("temPanico"));
                                            appPreferences.put("temCamera", conta.getInt("temCamera"));
                                            appPreferences.put("temOs", conta.getInt("temOs"));
                                            appPreferences.put("temHistorico", conta.getInt("temHistorico"));
                                            appPreferences.put("temBoleto", conta.getInt("temBoleto"));
                                            appPreferences.put("temSac", conta.getInt("temSac"));
                                            appPreferences.put("temPlano", conta.getInt("temPlano"));
                                            appPreferences.put("temAutomacao", conta.getInt("temAutomacao"));
                                            appPreferences.put("temPgm", conta.getInt("temPgm"));
                                            appPreferences.put("temComercial", conta.getInt("temComercial"));
                                            appPreferences.put("temEmergencia", conta.getInt("temEmergencia"));
                                            appPreferences.put("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                            appPreferences.put("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                            appPreferences.put("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                            appPreferences.put("temContrato", conta.getInt("temContrato"));
                                            appPreferences.put("pushAtiva", conta.getInt("pushAtiva"));
                                            appPreferences.put("temProvidencia", conta.getInt("temProvidencia"));
                                            appPreferences.put("temUsuario", conta.getInt("temUsuario"));
                                            appPreferences.put("temZona", conta.getInt("temZona"));
                                            appPreferences.put("temFoto", conta.getInt("temFoto"));
                                            appPreferences.put("moduloAutomacao", conta.getString("moduloAutomacao"));

                                            // The stored partition number is not consulted here;
                                            // the first partition is always taken when the list is
                                            // non-empty.
                                            JSONArray particoes = conta.getJSONArray("particoes");
                                            if(particoes.length() > 0){
                                                appPreferences.put("ParticoesContaAtual",
                                                        particoes.toString());

                                                JSONObject particao = particoes.getJSONObject(0);
                                                appPreferences.put("nomeParticaoAtual",
                                                        particao.getString("nome"));

                                                appPreferences.put("noParticaoAtual",
                                                        particao.getString("noParticao"));

                                                appPreferences.put("ArmadoDesarmado",
                                                        Integer.parseInt(particao.getString("armadoDesarmado")));

                                                if(particao.has("quantidadeUsuarioParticao")) {
                                                    appPreferences.put("quantidadeUsuarioParticao",
                                                            Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                                }
                                                else {
                                                    appPreferences.put("quantidadeUsuarioParticao", 0);
                                                }
                                            }

                                            // Same empty-list rule as in the matched branch:
                                            // previous cameras are kept.
                                            JSONArray cameras = conta.getJSONArray("cameras");
                                            if(cameras.length() > 0){
                                                appPreferences.put("CamerasContaAtual",
                                                        cameras.toString());
                                            }
                                        }
                                    }else{
                                        // No stored id: the same first-account writes as the
                                        // not-found branch, including idConta for later lookups.
                                        appPreferences.put("indexContaAtiva", 0);

                                        JSONObject conta = contas.getJSONObject(0);
                                        appPreferences.put("nomeConta", conta.getString("nomeConta"));
                                        appPreferences.put("idConta", conta.getString("idConta"));
                                        appPreferences.put("temMakaw", conta.getInt("temMakaw"));
                                        appPreferences.put("temPanico", conta.getInt("temPanico"));
                                        appPreferences.put("temCamera", conta.getInt("temCamera"));
                                        appPreferences.put("temOs", conta.getInt("temOs"));
                                        appPreferences.put("temHistorico", conta.getInt("temHistorico"));
                                        appPreferences.put("temBoleto", conta.getInt("temBoleto"));
                                        appPreferences.put("temSac", conta.getInt("temSac"));
                                        appPreferences.put("temPlano", conta.getInt("temPlano"));
                                        appPreferences.put("temAutomacao", conta.getInt("temAutomacao"));
                                        appPreferences.put("temPgm", conta.getInt("temPgm"));
                                        appPreferences.put("temComercial", conta.getInt("temComercial"));
                                        appPreferences.put("temEmergencia", conta.getInt("temEmergencia"));
                                        appPreferences.put("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                        appPreferences.put("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                        appPreferences.put("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                        appPreferences.put("temContrato", conta.getInt("temContrato"));
                                        appPreferences.put("pushAtiva", conta.getInt("pushAtiva"));
                                        appPreferences.put("temProvidencia", conta.getInt("temProvidencia"));
                                        appPreferences.put("temUsuario", conta.getInt("temUsuario"));
                                        appPreferences.put("temZona", conta.getInt("temZona"));
                                        appPreferences.put("temFoto", conta.getInt("temFoto"));
                                        appPreferences.put("moduloAutomacao", conta.getString("moduloAutomacao"));

                                        // Partition and camera handling follow the not-found
                                        // branch's rules.
                                        JSONArray particoes = conta.getJSONArray("particoes");
                                        if(particoes.length() > 0){
                                            appPreferences.put("ParticoesContaAtual",
                                                    particoes.toString());

                                            JSONObject particao = particoes.getJSONObject(0);
                                            appPreferences.put("nomeParticaoAtual",
                                                    particao.getString("nome"));

                                            appPreferences.put("noParticaoAtual",
                                                    particao.getString("noParticao"));

                                            appPreferences.put("ArmadoDesarmado",
                                                    Integer.parseInt(particao.getString("armadoDesarmado")));

                                            if(particao.has("quantidadeUsuarioParticao")) {
                                                appPreferences.put("quantidadeUsuarioParticao",
                                                        Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                            }
                                            else {
                                                appPreferences.put("quantidadeUsuarioParticao", 0);
                                            }
                                        }

                                        JSONArray cameras = conta.getJSONArray("cameras");
                                        if(cameras.length() > 0){
                                            appPreferences.put("CamerasContaAtual",
                                                    cameras.toString());
                                        }
                                    }
                                }

                            }catch (Exception ex){
                                // Logs the exception message; preferences written before the
                                // failure are kept.
                                System.out.println(ex.getMessage());
                                System.out.println("Erro ao consultar Status App (Exception)");
                            }
                        }
                        else if(message.equals("REDIRECT")){
                            // Hands the full response object to Utils.salvarDadosServidor; the
                            // account keys are not touched on this path.
                            Utils.salvarDadosServidor(getApplicationContext(), status);
                            System.out.println("[REDIRECT] - Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if(message.equals("MIGRANDO")){
                            // Default text used when the response has no "motivo"; either way it
                            // is only printed.
                            String motivo = "No momento seu acesso está indisponível";

                            if(status.has("motivo")) {
                                motivo = status.getString("motivo");
                            }

                            System.out.println(motivo);
                        }else {
                            // Any other message value only logs, so the stored preferences stay as
                            // they were.
                            System.out.println("Erro ao receber informações da conta");
                        }
                    } catch (Exception ex) {
                        // Covers a response that fails to parse, a missing "message", and failures
                        // in the REDIRECT and MIGRANDO branches.
                        System.out.println(ex.getMessage());
                        System.out.println("Erro ao consultar informações da conta (Exception)");
                    }
                }else{
                    // Reached only for an exactly empty "HttpResult" string.
                    System.out.println("Erro ao receber informações da conta: Resposta vazia");
                }
            }
        }
    }
}
