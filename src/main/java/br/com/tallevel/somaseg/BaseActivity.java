/*
 * Shared base for the account screens. onCreate sets the subclass layout, creates the Tray
 * preferences, loads the stored session into protected fields and registers a local push receiver,
 * which onDestroy removes. Pushes reach TrataPush by two routes: VerificaTrataPushMessage replays
 * one left pending in the preferences, and NotificationReceiver relays a live broadcast. TrataPush
 * then opens a screen in a fresh task, shows a toast or shows a message dialog. The remaining
 * helpers read the login and alarm flags, check connectivity and show toasts.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

/**
 * Base for the account screens. It loads the session stored at activation (company, account,
 * partition and feature flags) into fields and leaves the layout to subclasses.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate creates it, so carregaDadosAtivacao, VerificaLoginSomaseg,
     * VerificaAlarme and ApagarInfoAlarme only work after super.onCreate has run.
     */
    public AppPreferences appPreferences;
    public ProgressDialog progressDialog;
    /**
     * Holds the last message dialog built by TrataPush; each new message replaces the reference.
     */
    protected AlertDialog modalMensagem;
    public NotificationReceiver mNotificationReceiver;
    /**
     * Each is "" when the session was never stored, since every read in carregaDadosAtivacao
     * defaults to "".
     */
    protected String idEmpresa, idConta, token, registrationId, nomeConta;
    protected String noParticaoAtual, nomeParticaoAtual;
    protected String moduloAutomacao = "";
    /**
     * Each flag defaults to 0 when its key is absent, so a device with nothing stored gets every
     * feature at 0.
     */
    protected int temMakaw, temPanico, temCamera, temOs, temHistorico, temBoleto, temSac, temPlano,
            temAutomacao, temPgm, temComercial, temEmergencia, temPaneVeicular, temEntradaSegura,
            temEntradaAssistida, temContrato, pushAtiva, temProvidencia, temUsuario, temZona, temFoto;

    /**
     * The layout is set and the session loaded here, so subclasses can look up views and read the
     * fields right after calling super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutResourceId runs before any code the subclass puts after super.onCreate, so it
        // must not depend on fields the subclass sets there.
        setContentView(getLayoutResourceId());

        appPreferences = new AppPreferences(getApplicationContext());
        // Must come after the preferences are created on the line above, because
        // carregaDadosAtivacao reads appPreferences.
        carregaDadosAtivacao();

        // As BaseAlarmeActivity does: pushes that arrive while the screen is in front reach it.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new NotificationReceiver();
            // The action string must match the one NotificationReceiver compares against, or
            // broadcasts reach the receiver and are ignored.
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                    new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_RECEIVE_PUSH"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; nulling the field records that no receiver is
        // registered any more.
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * Layout resource for the subclass, passed to setContentView before any view lookup.
     */
    protected abstract int getLayoutResourceId();

    /**
     * Overridable; re-reading replaces every field. A missing key gives "" or 0, so on a device
     * never activated idConta is "" and temCamera is 0.
     */
    protected void carregaDadosAtivacao() {
        idEmpresa = appPreferences.getString("idEmpresa", "");
        idConta = appPreferences.getString("idConta", "");
        token = appPreferences.getString("token", "");
        registrationId = appPreferences.getString("registration", "");
        nomeConta = appPreferences.getString("nomeConta", "");
        noParticaoAtual = appPreferences.getString("noParticaoAtual", "");
        nomeParticaoAtual = appPreferences.getString("nomeParticaoAtual", "");
        moduloAutomacao = appPreferences.getString("moduloAutomacao", "");
        temMakaw = appPreferences.getInt("temMakaw", 0);
        temPanico = appPreferences.getInt("temPanico", 0);
        temCamera = appPreferences.getInt("temCamera", 0);
        temOs = appPreferences.getInt("temOs", 0);
        temHistorico = appPreferences.getInt("temHistorico", 0);
        temBoleto = appPreferences.getInt("temBoleto", 0);
        temSac = appPreferences.getInt("temSac", 0);
        temPlano = appPreferences.getInt("temPlano", 0);
        temAutomacao = appPreferences.getInt("temAutomacao", 0);
        temPgm = appPreferences.getInt("temPgm", 0);
        temComercial = appPreferences.getInt("temComercial", 0);
        temEmergencia = appPreferences.getInt("temEmergencia", 0);
        temPaneVeicular = appPreferences.getInt("temPaneVeicular", 0);
        temEntradaSegura = appPreferences.getInt("temEntradaSegura", 0);
        temEntradaAssistida = appPreferences.getInt("temEntradaAssistida", 0);
        temContrato = appPreferences.getInt("temContrato", 0);
        pushAtiva = appPreferences.getInt("pushAtiva", 0);
        temProvidencia = appPreferences.getInt("temProvidencia", 0);
        temUsuario = appPreferences.getInt("temUsuario", 0);
        temZona = appPreferences.getInt("temZona", 0);
        temFoto = appPreferences.getInt("temFoto", 0);
    }

    /**
     * Only a stored value of exactly 1 counts; an absent key or a value such as 2 means not logged
     * in.
     */
    public boolean VerificaLoginSomaseg() {
        return appPreferences.getInt("logado", 0) == 1;
    }

    protected void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reports only whether an active network is connected, not whether the server answers; with no
     * active network getActiveNetworkInfo gives null and this returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * True only when the stored "alarme" flag is 1, as in BaseAlarmeActivity.
     */
    protected boolean VerificaAlarme() {
        return appPreferences.getInt("alarme", 0) == 1;
    }

    /**
     * Drops the alarm state and the push keys that BaseAlarmeActivity.ApagarInfoAlarme drops.
     */
    protected void ApagarInfoAlarme() {
        // The two flags are set to 0 rather than removed, which reads the same as absent for
        // getInt with default 0.
        appPreferences.put("alarme", 0);
        for (String chave : new String[]{"tipoAlarme", "push_idConta", "push_idEmpresa", "push_mensagem",
                "push_protocoloCodigoEvento", "push_idMsg", "push_idPainel", "push_noParticao",
                "push_nomeParticao", "push_noZona", "push_nomeZona", "push_nomeconta", "push_temFotoInspecao",
                "push_token", "push_permiteArmar", "push_dadosParticao", "push_latitudePanico",
                "push_longitudePanico", "push_ruaEstimadaPanico", "push_numeroEstimadoPanico",
                "push_bairroEstimadoPanico", "push_cidadeEstimadaPanico", "push_estadoEstimadoPanico"}) {
            // Only the keys listed above are removed; any other stored push_ key stays.
            appPreferences.remove(chave);
        }
        appPreferences.put("alarmeAceito", 0);
    }

    /**
     * Hands a push still pending in the preferences to its screen: an alarm to AceiteAlarmeActivity,
     * an inspection report to the inspection rules, a message to the dialog, shown once.
     */
    protected void VerificaTrataPushMessage() {
        // The order sets priority: a pending alarm wins over an inspection report, which wins over
        // a message, and one call handles only one of them.
        if (VerificaAlarme()) {
            TrataPush("ALARME", null);
        } else if (appPreferences.getInt("inspetor", 0) == 1) {
            // An absent tipoResposta arrives as "", matches neither reply in TrataPush, and
            // nothing is cleared, so the inspector flag stays at 1.
            TrataPush("INSPETOR", appPreferences.getString("tipoResposta", ""));
        } else if (appPreferences.getInt("mensagem", 0) == 1) {
            TrataPush("MENSAGEM", null);
        }
    }

    /**
     * The equals calls are made on the literals, so a null or unknown type falls through every
     * branch and does nothing.
     */
    private void TrataPush(String tipoNotificacao, String tipoResposta) {
        Intent intent = null;
        if ("ALARME".equals(tipoNotificacao)) {
            // The alarm flag is left set here; ApagarInfoAlarme is what zeroes it.
            intent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
        } else if ("CLEAR".equals(tipoNotificacao)) {
            // Only NotificationReceiver can pass CLEAR; VerificaTrataPushMessage never does.
            ShowToastMessage("Tratamento transferido para outro contato");
        } else if ("INSPETOR".equals(tipoNotificacao)) {
            if ("AMBIENTEOK".equals(tipoResposta)) {
                // Nothing is cleared for AMBIENTEOK, unlike the AMBIENTEVIOLADO branch below.
                intent = new Intent(getApplicationContext(), InspecaoActivity.class);
            } else if ("AMBIENTEVIOLADO".equals(tipoResposta)) {
                // Alarm and inspector state are cleared before going to MainActivity, so a later
                // VerificaTrataPushMessage finds nothing pending.
                ApagarInfoAlarme();
                appPreferences.put("inspetor", 0);
                appPreferences.remove("tipoResposta");
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }
        } else if ("MENSAGEM".equals(tipoNotificacao)) {
            // The flag is zeroed before the dialog shows, so a later onResume does not show the
            // same message again.
            appPreferences.put("mensagem", 0);
            String msg = appPreferences.getString("push_mensagem", "");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // indexOf > 0 needs at least one character before the match; "Conta 12 ARMADA" has "
            // ARMAD" at index 8 and gets an empty title. " DESARMAD" needs its own check because
            // the S in DESARMAD leaves no space before ARMAD.
            builder.setTitle(msg.indexOf(" ARMAD") > 0 || msg.indexOf(" DESARMAD") > 0 ? "" : "Central Informa");
            builder.setMessage(msg);
            builder.setPositiveButton("OK", null);
            // The builder takes the activity itself, not the application context, because a dialog
            // needs an activity window.
            modalMensagem = builder.create();
            modalMensagem.show();
        }

        if (intent != null) {
            // Together these flags start the target as the root of a new task, dropping this
            // activity and the rest of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * A push that arrives while the screen is open, relayed by PushReceiver.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.mastersecurity.portal.action.ACTION_RECEIVE_PUSH".equals(intent.getAction())) {
                // The extras drive the same dispatch as pending pushes; a missing tipoNotificacao
                // arrives as null and is ignored.
                TrataPush(intent.getStringExtra("tipoNotificacao"), intent.getStringExtra("tipoResposta"));
            }
        }
    }
}
