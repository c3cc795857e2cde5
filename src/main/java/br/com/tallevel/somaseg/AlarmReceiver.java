/*
 * Decides what background work to start on each broadcast. The "VERIFY_BACKGROUND" action restarts
 * the Pushy socket listener if its service is not running, and "VERIFY_BACKGROUND_INFO_CONTA"
 * requests the account list. Any other action, including the action-less repeating alarm set up by
 * ArmadoDesarmadoService, requests the armed/disarmed state. Both HTTP paths first check
 * connectivity, then copy the saved session values from AppPreferences into fields and pass them
 * as extras to HttpServiceAsync, which performs the request.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.services.PushySocketService;

import net.grandcentrix.tray.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Created in onReceive for each broadcast and read by VerificaLoginSomaseg, so the request
     * methods rely on onReceive having run first.
     */
    public AppPreferences appPreferences;

    private String idEmpresa, idConta, noParticaoAtual;
    private String token, registrationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        appPreferences = new AppPreferences(context);
        String action = intent.getAction();


        // A null action, as sent by the repeating alarm intent, falls through both checks to the
        // armed/disarmed request.
        if ((action != null) && (action.equals("VERIFY_BACKGROUND"))){
            // Pushy.listen is called only when PushySocketService is not found among the running
            // services, so the listener is not started a second time.
            if (!isMyServiceRunning(PushySocketService.class, context)) {
                Pushy.listen(context);
            }
        } else if ((action != null) && (action.equals("VERIFY_BACKGROUND_INFO_CONTA"))){
            CriaServiceHttpInformacoesConta(context);
        } else {
            CriaServiceHttp(context);
        }


    }

    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform will report, and each one
        // is matched by its fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each saved key into its field only when the key is present. A missing key leaves the
     * field unchanged, which on a fresh receiver is null, and that null is later passed on as an
     * extra. Errors while reading are printed and swallowed, so the request still goes out with
     * whatever was loaded.
     */
    public void VerificaLoginSomaseg(Context context) {
        try {
            if (appPreferences.contains("idEmpresa")) {
                this.idEmpresa = appPreferences.getString("idEmpresa","");
            }

            if (appPreferences.contains("idConta")) {
                this.idConta = appPreferences.getString("idConta","");
            }

            if (appPreferences.contains("noParticaoAtual")) {
                this.noParticaoAtual = appPreferences.getString("noParticaoAtual","");
            }

            if (appPreferences.contains("token")) {
                this.token = appPreferences.getString("token","");
            }

            if (appPreferences.contains("registration")) {
                this.registrationId = appPreferences.getString("registration","");
            }

        } catch (Exception e) {
            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }

    }


    public boolean isOnline(Context context) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline, and the request
        // is skipped rather than retried.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void CriaServiceHttp(Context context){
        if (isOnline(context)) {
            // Must run before the extras are built, because the fields it fills are read just
            // below.
            VerificaLoginSomaseg(context); //Recuperar as informações salvas

            Intent mServiceIntent = new Intent(context, HttpServiceAsync.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
            mServiceIntent.putExtra("background", "RUN_BACKGROUND");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("noParticao", noParticaoAtual);
            mServiceIntent.putExtra("liberaArmeDesarme", "1");

            // From Android 8.0 a background start must use startForegroundService, and the started
            // service must then call startForeground within the platform time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(mServiceIntent);
            } else {
                context.startService(mServiceIntent);
            }

        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }

    /**
     * Follows the same flow as CriaServiceHttp but asks for the accounts, sending only the token
     * and the push registration id from the saved values.
     */
    private void CriaServiceHttpInformacoesConta(Context context){
        if (isOnline(context)) {
            VerificaLoginSomaseg(context); //Recuperar as informações salvas

            Intent mServiceIntent = new Intent(context, HttpServiceAsync.class);
            mServiceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            mServiceIntent.putExtra("background", "RUN_BACKGROUND");

            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/getAccounts");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("registrationId", registrationId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(mServiceIntent);
            } else {
                context.startService(mServiceIntent);
            }

        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }
}
