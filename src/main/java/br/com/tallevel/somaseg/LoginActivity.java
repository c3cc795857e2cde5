/*
 * Routes the app at launch. It first moves data from the old DataFile SharedPreferences into
 * AppPreferences, then reads AppPreferences to choose the next screen and finishes itself. A
 * logged-in user gets a repeating alarm, ArmadoDesarmadoService started if it is not running, and
 * MainActivity. Otherwise the code from VerificaAtivacao picks MainActivity (also starting the
 * service), CodeActivity or TokenActivity. The migration runs before appPreferences is created, so
 * the checks below read the data after any migration.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

/*
 * Local onde verifica se o token está ativado ou não
 * Cria alarme
 */
public class LoginActivity extends AppCompatActivity {

    //Inicio - MigrarDados
    private AppPreferences appPreferences;
    /**
     * Non-null once CreateAlarme has run on this instance, which keeps that instance from
     * scheduling twice.
     */
    public AlarmManager alarmMgrB = null;
    public PendingIntent alarmIntent = null;
    //Fim - MigrarDados

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //verificacao para pushy
        Pushy.listen(this);

        //Inicio - MigrarDados
        verificaEMigraDados();

        appPreferences = new AppPreferences(getApplicationContext());

        // Login is checked before activation, so a logged-in user never reaches the token screens.
        if(VerificaLoginSomaseg()){
            CreateAlarme();
            if(!isMyServiceRunning(ArmadoDesarmadoService.class)){
                startService(new Intent(getApplicationContext(), ArmadoDesarmadoService.class));
            }

            Intent mainAct = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainAct);
            finish();

        }else {
            //Verifica se o token está ativado
            String resultAtivacao = VerificaAtivacao();
            Intent tokenAct;
            if (resultAtivacao.equals("TA")) {//Token ativado
                if(!isMyServiceRunning(ArmadoDesarmadoService.class)) {
                    startService(new Intent(getApplicationContext(), ArmadoDesarmadoService.class));
                }
                tokenAct = new Intent(getApplicationContext(), MainActivity.class);
            } else {
                if (resultAtivacao.equals("TN")) {//Token desativado
                    tokenAct = new Intent(getApplicationContext(), CodeActivity.class);
                } else {//Não tem ativação
                    tokenAct = new Intent(getApplicationContext(), TokenActivity.class);
                }
            }
            // finish runs in every branch, so this routing screen never stays on the back stack.
            startActivity(tokenAct);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Inicio - MigrarDados
    /*
    * Método para verificar se o usuário está logado e migrar os dados das sharedpreferences para as appPreferences
     */
    public void verificaEMigraDados() {
        // Migration is tried only when the old file holds Logado equal to 1, and old data is
        // deleted only when migrateToAppPreferences returns true, so a failed migration keeps the
        // old file for the next launch.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        //Passa dados das sharedpreferences antigas para as appPreferences
        if(sharedPreferences.contains("Logado")) {
            if(sharedPreferences.getInt("Logado",0) == 1) {
                if (Utils.migrateToAppPreferences(getApplicationContext())) {
                    try {
                        //deletar dados anteriores
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        Map<String, ?> prefsMap = sharedPreferences.getAll();
                        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                            editor.remove(entry.getKey());
                        }
                        // Removes each key, then clears and commits again; an exception here is
                        // only logged.
                        editor.commit();
                        editor.clear();
                        editor.commit();
                    } catch (Exception ex) {
                        Log.d("androidMeuAlarme", "verificaEMigraDados: Falha ao migrar dados: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns "TA" when token and code are both non-empty, "TN" when token is non-empty but code
     * is empty, and "ST" when token is missing or empty; for example a token "x" with no code
     * gives "TN".
     */
    public String VerificaAtivacao() {
        String token;
        String code;
        if (appPreferences.contains("token")) {
            token = appPreferences.getString("token", "");
            code = appPreferences.getString("code", "");
            if (!token.equals("")) {
                if (!code.equals("")) {
                    //Aparelho  Ativo com Alarme
                    return "TA";
                } else //Aparelho Inativo
                    return "TN";
            }
        }
        //Aparelho não foi ativado
        return "ST";
    }

    public boolean VerificaLoginSomaseg() {
        try {
            // Only an int 1 under the lowercase key "logado" counts; any exception while reading
            // shows a toast and returns false.
            if(appPreferences.contains("logado")) {
                if (appPreferences.getInt("logado", 0) == 1) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
            return false;
        }
    }
    private void ShowToastMessage(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG);
        toast.show();
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the full class name, so only the exact service class counts as running.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void CreateAlarme(){
        // Schedules a wakeup broadcast to AlarmReceiver with action VERIFY_BACKGROUND, first right
        // away and then every 30 000 ms of elapsed time. Request code 1 with FLAG_UPDATE_CURRENT
        // gives a later call the same PendingIntent, and setRepeating then replaces the earlier
        // schedule.
        if(alarmMgrB == null) {
            //Create Broadcast
            alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntentB = new Intent(getApplicationContext(), AlarmReceiver.class);
            alarmIntentB.setAction("VERIFY_BACKGROUND");
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgrB.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), (30 * 1000), alarmIntent);
        }
    }
}
