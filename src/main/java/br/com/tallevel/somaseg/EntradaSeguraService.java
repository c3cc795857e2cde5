/*
 * A foreground service that runs a countdown (3 minutes unless the start intent gives a remaining
 * time) and broadcasts the remaining time locally every second as "mm:ss". When the countdown
 * ends, it asks GetLocationGPSReceiver for a location, and the RECEIVE_GPS_HTTP reply is what
 * triggers the HTTP request through HttpService. The JSON result comes back on a local broadcast
 * and decides whether listeners get "FIM", or "MIGRANDO" or "ERRO" followed by a new countdown.
 * The countdown, the inner receiver and CriaServiceHttp share tempoRestante, the ids from the
 * start intent and the last coordinates.
 */
package br.com.tallevel.somaseg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EntradaSeguraService extends Service {

    public Context context;
    private CountDownTimer cronometro;
    /**
     * Updated on every tick, so a restarted countdown resumes from the last tick's value rather
     * than from the original length.
     */
    private long tempoRestante;

    public HttpAlarmReceiver mHttpReceiver;

    private String idEmpresa;
    private String idConta;
    private String token;

    /**
     * Stay 0 until a RECEIVE_GPS_HTTP reply from this service's request arrives.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    public EntradaSeguraService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the channel must exist before the foreground notification is
        // built with its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Cria notification channel
            NotificationChannel notificationChannel = new NotificationChannel("br.com.tallevel.somaseg.BACKGROUND",
                    "Atualizar informações em segundo plano",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // A null sound makes notifications on this channel silent.
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "br.com.tallevel.somaseg.BACKGROUND");
            mBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()));
            mBuilder.setContentTitle("Portal do cliente");
            mBuilder.setContentText("Atualizando informações");
            mBuilder.setAutoCancel(true);

            startForeground(100, mBuilder.build());
        }

        context = getApplicationContext();

        // A single receiver handles both actions, and its onReceive tells them apart by the action
        // string.
        if (mHttpReceiver == null){
            //Cria e registra o alarmReceiver
            mHttpReceiver = new HttpAlarmReceiver();

            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,filter);

            IntentFilter filterGps = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,filterGps);
        }
    }

    private void IniciarCronometro(){
        // A countdown still running is replaced, so only one ticks.
        if (cronometro != null) {
            cronometro.cancel();
        }

        // A countdown ticks every 1000 ms from tempoRestante; once finished, tempoRestante holds
        // the last tick's value, so a later restart counts only that remainder.
        cronometro = new CountDownTimer(tempoRestante, 1000) {

            public void onTick(long millisUntilFinished) {

                tempoRestante = millisUntilFinished;

                // Builds minutes and seconds within the hour, for example 125000 ms gives 2
                // minutes and 125 % 60 = 5 seconds, which is "02:05". Locale.US keeps the digits
                // ASCII.
                String minutos = String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                callReceiver(minutos);
            }

            public void onFinish() {
                callReceiver("00:00");
                // The HTTP request is not made here; it starts when the location reply reaches
                // HttpAlarmReceiver.
                getLocalizacaoAtual();
            }
        };

        cronometro.start();
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    protected void getLocalizacaoAtual(){
        //Emitir broadcast pro receiver iniciar a transmissão
        Intent intent = new Intent(context, GetLocationGPSReceiver.class);
        // HttpAlarmReceiver acts on the RECEIVE_GPS_HTTP reply only when this origem value is
        // echoed back.
        intent.putExtra("origem", "EntradaSeguraService");
        context.sendBroadcast(intent);
    }

    /**
     * When offline, only "ERRO" is broadcast and the countdown is not restarted.
     */
    private void CriaServiceHttp(){
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_NAOSEGURA");
            intent.putExtra("Url", "https://mobile.portal-cliente.example/mobile/entradaSegura");
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            intent.putExtra("token", token);
            intent.putExtra("senha", "");
            intent.putExtra("latitude", latitudeAtual);
            intent.putExtra("longitude", longitudeAtual);
            intent.putExtra("acao", "NAOSEGURO");
            getApplicationContext().startService(intent);
        } else {
            callReceiver("ERRO");
        }
    }

    /**
     * Listeners receive a label ("mm:ss", "00:00", "FIM", "MIGRANDO" or "ERRO") together with the
     * current remaining milliseconds.
     */
    public void callReceiver(String tempo) {
        Intent intent = new Intent("br.com.tallevel.mastersecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA");
        intent.putExtra("tempo", tempo);
        intent.putExtra("tempoRestante", tempoRestante);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cronometro.cancel();

        if (mHttpReceiver != null ){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        idEmpresa = intent.getStringExtra("idEmpresa");
        idConta = intent.getStringExtra("idConta");
        token = intent.getStringExtra("token");
        // Defaults to 180000 ms, three minutes, when the intent carries no remaining time.
        tempoRestante = intent.getLongExtra("tempoRestante", 180000);

        // Each start command replaces any running countdown with one built from the new remaining
        // time.
        IniciarCronometro();

        // Asks the system to recreate the service after it is killed, with this intent again.
        return START_REDELIVER_INTENT;
    }

    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA".equals(action)) {

                String result = intent.getStringExtra("HttpResult");

                // An empty result counts as an error, and the countdown is restarted.
                if (!"".equals(result)){
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String message = jsonObj.getString("message");

                        // "OK" and "COACAO_PASSWORD" both end the flow with "FIM" and do not
                        // restart the countdown.
                        if (message.equals("OK")) {
                            callReceiver("FIM");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            callReceiver("FIM");
                        } else if (message.equals("REDIRECT")) {
                            // The server data from the reply is saved before the request is resent
                            // with the same coordinates.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObj);
                            CriaServiceHttp();
                        } else  if (message.equals("MIGRANDO")){
                            callReceiver("MIGRANDO");
                            IniciarCronometro();
                        } else {
                            callReceiver("ERRO");
                            IniciarCronometro();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callReceiver("ERRO");
                        System.out.println(ex.getMessage());
                        IniciarCronometro();
                    }
                } else {
                    callReceiver("ERRO");
                    IniciarCronometro();
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)){
                // hasExtra is checked first so that equals is not called on a missing origem.
                if (intent.hasExtra("origem") && (intent.getStringExtra("origem").equals("EntradaSeguraService"))){
                    latitudeAtual = intent.getDoubleExtra("latitude", 0);
                    longitudeAtual = intent.getDoubleExtra("longitude", 0);

                    CriaServiceHttp();
                }
            }
        }
    }

    private int getNotificationIcon(Context context) {
        // getIdentifier returns 0 when no drawable has that name, and the launcher icon is used
        // instead.
        int iconID = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());

        if (iconID == 0) {
            return R.mipmap.ic_launcher;
        } else {
            return iconID;
        }
    }
}
