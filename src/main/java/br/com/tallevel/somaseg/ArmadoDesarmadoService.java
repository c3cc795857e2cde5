/*
 * Runs a long-lived background service that schedules the periodic armed/disarmed check and stores
 * its results. onCreate registers a local receiver for the HTTP response action and starts a
 * repeating wake-up alarm whose broadcast reaches AlarmReceiver, which in turn starts
 * HttpServiceAsync. The response comes back as a local broadcast handled by HttpAlarmReceiver.
 * That handler writes the state into AppPreferences, merges the returned partitions into the saved
 * account list, and then broadcasts ACTION_READ_ARMADO_DESARMADO so listeners can reload.
 * onDestroy undoes both registrations.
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

public class ArmadoDesarmadoService extends Service {
    /**
     * Shared with the inner receiver. It is set in onCreate before the receiver is registered, so
     * responses never find it null.
     */
    public AppPreferences appPreferences;

    public AlarmManager alarmMgr;
    public PendingIntent alarmIntent;
    public ArmadoDesarmadoService.HttpAlarmReceiver mHttpReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        appPreferences = new AppPreferences(getApplicationContext());

        // The null checks keep onCreate from registering the receiver or the alarm a second time
        // on the same instance.
        if (mHttpReceiver == null){
            mHttpReceiver = new ArmadoDesarmadoService.HttpAlarmReceiver();

            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(ArmadoDesarmadoService.this).registerReceiver(mHttpReceiver, filter);
        }

        if (alarmMgr == null){
            alarmMgr = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(getApplicationContext(), AlarmReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
            // onDestroy cancels exactly this alarm. The intent has no action, so AlarmReceiver
            // treats it as an armed/disarmed request.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first trigger is now, then every 300000 ms = 5 minutes. ELAPSED_REALTIME_WAKEUP
            // wakes the device and ignores wall-clock changes. The platform may batch repeating
            // alarms, so the interval is approximate.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), 300000, alarmIntent); // a cada 5 minutos


        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; all setup happens in onCreate, which runs again when the system
        // recreates the service.
        return START_STICKY; // O sistema reinicia o serviço caso ele seja encerrado
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null){
            try {
                // If unregistering throws IllegalStateException, the error is only logged and the
                // field stays set.
                LocalBroadcastManager.getInstance(ArmadoDesarmadoService.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

        if (alarmMgr != null){
            // Cancelling with the same PendingIntent stops the 5-minute checks until the service
            // is created again.
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Declared as a non-static inner class so it can use the service's appPreferences. It is
     * reachable only through LocalBroadcastManager.
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO".equals(intent.getAction())) {
                String strReturn = intent.getStringExtra("HttpResult");
                // Only an empty string is rejected here. A missing extra (null) passes this check,
                // then fails JSON parsing and lands in the outer catch.
                if (!"".equals(strReturn)){
                    try {
                        JSONObject json = new JSONObject(strReturn);
                        String message = json.getString("message");
                        // message picks the branch: OK stores the state, REDIRECT hands the whole
                        // response to Utils.salvarDadosServidor, MIGRANDO only logs a reason, and
                        // anything else is logged.
                        if (message.equals("OK")){
                            try {

                                // Both keys are required. A missing one throws into the inner
                                // catch before anything is stored, and the read broadcast is then
                                // not sent.
                                String liberaArmeDesarme  = json.getString("liberaArmeDesarme");
                                int armadoDesarmado  = json.getInt("armadoDesarmado");
                                appPreferences.put("ArmadoDesarmado", armadoDesarmado);
                                // The flag is only ever set to true here; any other value leaves
                                // the previously saved flag as it was.
                                if (liberaArmeDesarme.equals("1")){
                                    appPreferences.put("armadoDesarmadoLiberado", true);
                                }

                                if (json.has("dadosParticoes")){
                                    JSONArray particoesRecebidas =  json.getJSONArray("dadosParticoes");
                                    String contas = "";

                                    if (appPreferences.contains("Contas")){
                                        contas = appPreferences.getString("Contas", "");
                                    }

                                    // The merge needs an existing Contas list. Without one, the
                                    // returned partitions are dropped and only the values stored
                                    // above are kept.
                                    if ((contas.length() > 0) && (!contas.equals(""))){
                                        JSONArray contasJson = new JSONArray(contas);
                                        // The account id comes from the first returned partition,
                                        // so all partitions are treated as belonging to that
                                        // account. An empty dadosParticoes array throws here, and
                                        // the inner catch skips the rest.
                                        String idConta = String.valueOf(particoesRecebidas.getJSONObject(0).getInt("idConta"));
                                        for(int i=0; i < contasJson.length(); i++){
                                            JSONObject conta = contasJson.getJSONObject(i);
                                            // The ids are compared as strings: the stored idConta
                                            // is read with getString, while the returned one is
                                            // converted from an int, so 42 becomes "42".
                                            if (conta.getString("idConta").equals(idConta)){
                                                conta.remove("particoes");
                                                // The account's partition list is rebuilt from the
                                                // response rather than patched, so any partition
                                                // missing from the response disappears.
                                                JSONArray particoesAtual = new JSONArray();
                                                for (int j=0; j < particoesRecebidas.length(); j++){
                                                    JSONObject particaoRecebida = particoesRecebidas.getJSONObject(j);

                                                    JSONObject particaoAtual = new JSONObject();
                                                    particaoAtual.put("nome", particaoRecebida.getString("nome"));
                                                    particaoAtual.put("noParticao", particaoRecebida.getInt("noParticao"));
                                                    particaoAtual.put("armadoDesarmado", particaoRecebida.getString("armadoDesarmado"));

                                                    if (particaoRecebida.has("quantidadeUsuarioParticao")) {
                                                        particaoAtual.put("quantidadeUsuarioParticao", particaoRecebida.getString("quantidadeUsuarioParticao"));
                                                    } else {
                                                        // A missing user count defaults to "0" in the list
                                                        // and to 0 in the current-partition preference
                                                        // below.
                                                        particaoAtual.put("quantidadeUsuarioParticao", "0");
                                                    }
                                                    // Refreshes the current-partition preferences only
                                                    // for the partition that matches both the saved
                                                    // account and the saved partition number. For
                                                    // example, a saved idConta "42" and noParticaoAtual
                                                    // "2" match the entry with noParticao 2. This
                                                    // overwrites the ArmadoDesarmado value stored above
                                                    // with the partition's own value, and a non-numeric
                                                    // value throws NumberFormatException into the inner
                                                    // catch.
                                                    if ((idConta.equals(appPreferences.getString("idConta", ""))) &&
                                                    (String.valueOf(particaoRecebida.getInt("noParticao")).equals(appPreferences.getString("noParticaoAtual", "")))) {
                                                        appPreferences.put("nomeParticaoAtual", particaoRecebida.getString("nome"));
                                                        appPreferences.put("noParticaoAtual", String.valueOf(particaoRecebida.getInt("noParticao")));
                                                        appPreferences.put("ArmadoDesarmado", Integer.parseInt(particaoRecebida.getString("armadoDesarmado")));
                                                        if (particaoRecebida.has("quantidadeUsuarioParticao")) {
                                                            appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particaoRecebida.getString("quantidadeUsuarioParticao")));
                                                        } else {
                                                            appPreferences.put("quantidadeUsuarioParticao", 0);
                                                        }
                                                    }

                                                    particoesAtual.put(particaoAtual);
                                                }

                                                // Stored separately so the current account's
                                                // partitions can be read without parsing Contas.
                                                if (idConta.equals(appPreferences.getString("idConta", ""))){
                                                    appPreferences.put("ParticoesContaAtual", particoesAtual.toString());
                                                }

                                                conta.put("particoes", particoesAtual);
                                                contasJson.put(i, conta);
                                            }
                                        }

                                        // Written once after the loop. If no account matched,
                                        // Contas is saved back unchanged.
                                        appPreferences.put("Contas", contasJson.toString());

                                    }
                                }

                                // Sent after every OK response that is handled without error, even
                                // when no partitions were merged, so listeners should reread the
                                // preferences rather than expect new data.
                                Intent intentLocal = new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentLocal);

                            } catch (Exception e) {
                                System.out.println("Houve um erro ao salvar as informações - Service");
                                System.out.println(e.getMessage());
                            }
                        }
                        else if (message.equals("REDIRECT")){
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                        }
                        else if (message.equals("MIGRANDO")){
                            // The reason is only printed; this branch neither stores nor shows
                            // anything.
                            String errorMsg = "";
                            if (json.has("motivo")){
                                errorMsg = json.getString("motivo");
                            } else {
                                errorMsg = "No momento seu acesso está indisponível";
                            }
                            System.out.println(errorMsg);
                        } else {
                            System.out.println("Chegou NAO OK");
                        }

                    } catch (Exception e){
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao consultar ARMADO/DESARMADO (Exception)");
                    }
                } else {
                    System.out.println("Erro ao consultar ARMADO/DESARMADO (Resposta vazia)");
                }

            }
        }
    }
}
