/*
 * Keeps reporting the device position for an open panic alarm until the server says it is handled.
 * A background thread asks GetLocationGPSReceiver for a position tagged "PanicoService" every 30
 * seconds. HttpAlarmReceiver sends each tagged result to HttpServiceAsync along with idEmpresa and
 * idMessagePanico read from preferences. The reply comes back under the
 * RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO action. A CONCLUIDO reply deletes the stored
 * idMessagePanico, sets the shared stop flag and stops the service, which also ends the polling
 * loop.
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
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class PanicoService extends Service {

    /**
     * Holds the application context; it is set in onCreate before the polling thread starts,
     * because that thread builds its broadcasts with it.
     */
    public Context context;



    /**
     * Registered for both the location action and the update-reply action; it is null after
     * onDestroy.
     */
    public HttpAlarmReceiver mHttpReceiver;

    public AppPreferences appPreferences;

    /**
     * Volatile because the main thread writes it (in onDestroy or on a CONCLUIDO reply) and the
     * polling thread reads it on each pass.
     */
    public volatile boolean stop = false;

    /**
     * Refreshed by getInfoPanico before each update request; it is an empty string when the
     * preference key is absent.
     */
    private String idEmpresa;

    private String idMessagePanico;



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences are created first, because the receiver reads them on every location result.
        appPreferences = new AppPreferences(getApplicationContext());


        // Notificação para impedir erro do service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "br.com.tallevel.somaseg.BACKGROUND";
            String channelName = "Atualizar informações em segundo plano";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            Notification notification = notificationBuilder
                    .setSmallIcon(getNotificationIcon(getApplicationContext()))
                    .setContentTitle("Portal do cliente")
                    .setContentText("Atualizando informações")
                    .setAutoCancel(true)
                    .build();
            // The notification id only has to be nonzero, because startForeground rejects 0.
            startForeground(100, notification);
        }


        context = getApplicationContext();

        // The receiver is registered before callReceiver starts the thread, so the first location
        // result already has a listener.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter mFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mFilter);

            mFilter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mFilter);
        }

        callReceiver();
    }


    public void callReceiver()
    {
        // Each pass sends a location request and then sleeps 30000 ms, which is about 120 requests
        // an hour. An interrupt is only logged, and the loop goes on. Once stop is set, the loop
        // ends at its next check, up to 30 seconds later, without sending again.
        final Thread t = new Thread() {
            @Override
            public void run() {
                while (!stop) {

                    Intent gpsReceiver = new Intent(context, GetLocationGPSReceiver.class);
                    gpsReceiver.putExtra("origem", "PanicoService");
                    context.sendBroadcast(gpsReceiver);

                    try {
                        sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        // If stop is already true, the thread is never started.
        if(!stop){
            t.start();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed; onCreate then runs
        // again and starts a new polling thread.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null){
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver [PanicoService]");
            }
        }
        // Setting stop here ends the polling thread, which would otherwise keep broadcasting after
        // the receiver is gone.
        stop = true;
    }


    /* Busca as informações de pânico utilizadas */
    public void getInfoPanico(){
        try{
            // Both values are reset first, so a key removed since the last call does not leave an
            // old id in place.
            idEmpresa = "";
            idMessagePanico = "";

            if(appPreferences.contains("idEmpresa")){
                idEmpresa = appPreferences.getString("idEmpresa","");
            }

            if(appPreferences.contains("idMessagePanico")){
                idMessagePanico = appPreferences.getString("idMessagePanico","");
            }

        } catch (Exception e){
            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }


    public void apagarInfoPanico (){
        try {
            // Removing the key means a later getInfoPanico reads an empty idMessagePanico.
            appPreferences.remove("idMessagePanico");
        } catch (Exception e){
            System.out.println("Houve um erro ao apagar as informações - PanicoService");
        }
    }

    
    private int getNotificationIcon(Context context) {
        // getIdentifier returns 0 when no ic_notification drawable exists, and in that case the
        // launcher icon is used.
        int notificationIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        return notificationIcon != 0 ? notificationIcon : R.mipmap.ic_launcher;
    }
    
    private boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo infos = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return infos != null && infos.isConnected();
    }


    public class HttpAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "br.com.tallevel.mastersecurity.portal.action.RECEIVE_GPS_HTTP":

                    if(intent.hasExtra("origem")) {
                        String origem = intent.getStringExtra("origem");
                        // Only results tagged for this service are handled; results tagged
                        // "PanicActivity" and untagged ones fall through without action.
                        if (origem.equals("PanicoService")) {
                            if(isOnline(getApplicationContext())){
                                getInfoPanico();
                                // This defaults to true when absent, so the request then carries
                                // 1; it carries 0 only when the extra is explicitly false.
                                boolean apenasVerificaStatusProvidencia = intent.getBooleanExtra("apenasVerificaStatusProvidencia",true);
                                double latitude = intent.getDoubleExtra("latitude", 0);
                                double longitude = intent.getDoubleExtra("longitude", 0);

                                Intent httpService = new Intent(getApplicationContext(), HttpServiceAsync.class);
                                httpService.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
                                httpService.putExtra("Url", "https://mobile.portal.example/mobile/atualizaLocalizacaoPanico");
                                httpService.putExtra("Host", "10.0.0.151");
                                httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                                httpService.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
                                httpService.putExtra("idEmpresa", idEmpresa);
                                httpService.putExtra("idMessagePanico",idMessagePanico);
                                httpService.putExtra("latitude",latitude);
                                httpService.putExtra("longitude",longitude);
                                httpService.putExtra("apenasVerificaStatusProvidencia",apenasVerificaStatusProvidencia?1:0);
                                httpService.putExtra("background","RUN_BACKGROUND");
                                // Same rule as in PanicActivity: from Oreo on, a background start
                                // must use startForegroundService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // somente versoes oreo ou superior
                                    getApplicationContext().startForegroundService(httpService);
                                } else {
                                    getApplicationContext().startService(httpService);
                                }

                            } else {
                                // When offline, this toast appears on every 30-second pass, and
                                // the next pass tries again.
                                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.app_name) + " - Sem internet no momento",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO":
                    String httpResult = intent.getStringExtra("HttpResult");
                    System.out.println(httpResult);
                    // isEmpty covers both a null HttpResult and an empty one.
                    if(TextUtils.isEmpty(httpResult)) {
                        System.out.println("Erro ao atualizar localização do panico (Resposta vazia)");
                    } else {
                        try {
                            JSONObject response = new JSONObject(httpResult);
                            String messageResponse = response.getString("message");
                            // Verifica se a providência já retornou, encerra o serviço e apaga as preferencias
                            if(messageResponse.equals("CONCLUIDO")){
                                try {
                                    apagarInfoPanico();
                                    stop = true;
                                    stopSelf();
                                } catch (Exception e){
                                    System.out.println("Não foi possível parar o PanicoService");
                                }
                            } else if (messageResponse.equals("REDIRECT")){
                                // Pega os dados para se conectar com o novo servidor
                                Utils.salvarDadosServidor(getApplicationContext(),response);
                            }
                        } catch (Exception e){
                            // A malformed body or a missing message key is only logged, and
                            // polling continues.
                            System.out.println(e.getMessage());
                            System.out.println("Erro ao atualizar localização do panico (Exception)");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
