package br.com.tallevel.somaseg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plays the Android host's part that Robolectric leaves to the test: runs the services the app
 * starts, delivers what is due on the main looper and opens the activities the app starts.
 */
public class Hospedeiro {
    private static final Map<String, ServiceController<? extends Service>> servicos = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> telas = new HashMap<>();
    // Per running service, its last start intent and what its onStartCommand returned for it.
    private static final Map<String, Intent> ultimos = new HashMap<>();
    private static final Map<String, Integer> modos = new HashMap<>();

    /**
     * Forgets the services and the local-broadcast registrations of the previous test, whose
     * screens were never destroyed (LocalBroadcastManager keeps one instance per process).
     */
    public static void limpa() throws ReflectiveOperationException {
        servicos.clear();
        telas.clear();
        ultimos.clear();
        modos.clear();
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    public static boolean iniciado(Class<? extends Service> classe) {
        return servicos.containsKey(classe.getName());
    }

    /** Delivers everything due on the main looper (local broadcasts, posted callbacks). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    public static void passa(Duration tempo) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo);
    }

    /** Runs every service started so far, and what those start in turn, delivering their replies. */
    @SuppressWarnings("unchecked")
    public static void rodaServicos() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        Intent intent;
        int limite = 100;
        paraServicos(app);
        while ((intent = app.getNextStartedService()) != null) {
            if (--limite == 0)
                throw new AssertionError("serviços sem fim: " + intent);
            String nome = intent.getComponent().getClassName();
            if (nome.equals(HttpService.class.getName())) {
                Robolectric.buildService(HttpService.class, intent).create().get().onHandleIntent(intent);
            } else if (nome.equals(HttpServiceAsync.class.getName())) {
                Robolectric.buildService(HttpServiceAsync.class, intent).create().get().onHandleIntent(intent);
            } else {
                ServiceController<? extends Service> controle = servicos.get(nome);
                if (controle == null) {
                    try {
                        controle = Robolectric.buildService((Class<? extends Service>) Class.forName(nome), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    servicos.put(nome, controle);
                    anunciaServicos();
                }
                modos.put(nome, controle.withIntent(intent).get().onStartCommand(intent, 0, 1));
                ultimos.put(nome, intent);
            }
            idle();
            paraServicos(app);
        }
        for (Iterator<ServiceController<? extends Service>> it = servicos.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controle = it.next();
            if (shadowOf(controle.get()).isStoppedBySelf()) {
                it.remove();
                controle.destroy();
            }
        }
        anunciaServicos();
        encerraFinalizadas();
    }

    /** Destroys the services the app asked to stop. */
    private static void paraServicos(ShadowApplication app) {
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controle = servicos.remove(intent.getComponent().getClassName());
            if (controle != null)
                controle.destroy();
        }
        anunciaServicos();
    }

    /** Lists the running services for ActivityManager.getRunningServices, as the system does. */
    private static void anunciaServicos() {
        List<ActivityManager.RunningServiceInfo> lista = new ArrayList<>();
        for (String nome : servicos.keySet()) {
            ActivityManager.RunningServiceInfo servico = new ActivityManager.RunningServiceInfo();
            servico.service = new ComponentName(RuntimeEnvironment.getApplication(), nome);
            lista.add(servico);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(lista);
    }

    /** The system ends a running service, as it does to free memory, without starting it again. */
    public static void encerraServico(Class<? extends Service> classe) {
        servicos.remove(classe.getName()).destroy();
        anunciaServicos();
    }

    /**
     * The system kills a running service and recreates it as its last onStartCommand asked:
     * START_STICKY with no intent, START_REDELIVER_INTENT with its last one.
     */
    public static void reiniciaServico(Class<? extends Service> classe) {
        String nome = classe.getName();
        servicos.remove(nome).destroy();
        ServiceController<? extends Service> controle = Robolectric.buildService(classe).create();
        servicos.put(nome, controle);
        anunciaServicos();
        Intent intent = modos.get(nome) == Service.START_REDELIVER_INTENT ? ultimos.get(nome) : null;
        modos.put(nome, controle.get().onStartCommand(intent, Service.START_FLAG_REDELIVERY, 2));
        idle();
    }

    /** The app's repeating alarm whose intent has this action (null: none), or null when none is set. */
    public static ShadowAlarmManager.ScheduledAlarm alarme(String acao) {
        for (ShadowAlarmManager.ScheduledAlarm alarme : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (Objects.equals(acao, shadowOf(alarme.operation).getSavedIntent().getAction()))
                return alarme;
        }
        return null;
    }

    /** The system fires that alarm and delivers its broadcast; what the receiver starts is left to rodaServicos. */
    public static void disparaAlarme(String acao) {
        ShadowAlarmManager.ScheduledAlarm alarme = alarme(acao);
        if (alarme == null)
            throw new AssertionError("nenhum alarme " + acao);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(alarme);
        idle();
    }

    /**
     * Opens the next activity the app started, as the system would (a new task cleared of the
     * open screens when its intent asks so), runs what it sets going and returns it.
     */
    public static Activity abreProxima() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("nenhuma activity foi iniciada");
        return abre(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity abre(Intent intent) {
        try {
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> aberta : telas.values())
                    encerra(aberta, true);
                telas.clear();
            }
            ActivityController<? extends Activity> controle = Robolectric.buildActivity(classe, intent).setup();
            telas.put(controle.get(), controle);
            rodaServicos();
            return controle.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes a screen out of the foreground as the system does (paused, stopped) and, when it has
     * finished, destroys it.
     */
    private static void encerra(ActivityController<? extends Activity> controle, boolean destroi) {
        Stage fase = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controle.get());
        if (fase == Stage.RESUMED)
            controle.pause();
        if (fase == Stage.RESUMED || fase == Stage.PAUSED || fase == Stage.STARTED || fase == Stage.RESTARTED)
            controle.stop();
        if (destroi)
            controle.destroy();
    }

    /** Destroys the screens that called finish(), as the system does. */
    public static void encerraFinalizadas() {
        for (Iterator<ActivityController<? extends Activity>> it = telas.values().iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controle = it.next();
            if (controle.get().isFinishing()) {
                it.remove();
                encerra(controle, true);
            }
        }
    }

    /** The user leaves the app: every open screen is stopped. */
    public static void segundoPlano() {
        encerraFinalizadas();
        for (ActivityController<? extends Activity> controle : telas.values())
            encerra(controle, false);
    }

    /** The controller of a screen opened by abre, to move it through its lifecycle. */
    public static ActivityController<? extends Activity> controle(Activity tela) {
        return telas.get(tela);
    }

    /** The visible texts of a screen, one per line, as a user reads them. */
    public static String textos(View view) {
        StringBuilder texto = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texto.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texto.append(textos(((ViewGroup) view).getChildAt(i)));
        }
        return texto.toString();
    }
}
