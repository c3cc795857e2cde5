/*
 * Robolectric tests that follow a push from its arrival to the screen it opens, and then to what
 * each screen reports back to the portal. Pushes go out as broadcasts. When the app is in the
 * background, a push posts a notification, and the test opens that notification's saved intent as
 * if the user had tapped it. When the main screen is in front, the app handles the push directly
 * with a dialog or a new screen. After a tap, the test reads the portal's state for the message id
 * through estado, or its last request through ultima. It also reads preference flags such as
 * alarme, inspetor and mensagem, which the app puts back to 0 once the push is handled.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import portal.PortalServer;

@SuppressWarnings("unchecked")
public class AlarmeTest extends PortalTest {

    /**
     * A new handle on the test application each call. Tests use it both to set flags such as
     * logado before a push and to read what the app stored afterwards.
     */
    static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Delivers a push as the push service does: the broadcast pushy.me with string extras. */
    static void push(String... pares) {
        // The push is addressed by action only. pares alternate key and value, so push("a", "1",
        // "b", "2") puts a=1 and b=2. An odd count throws at the last key.
        Intent intent = new Intent("pushy.me");
        for (int i = 0; i < pares.length; i += 2)
            intent.putExtra(pares[i], pares[i + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs here so that the notification or dialog the receiver produces already exists when
        // the caller asserts.
        Hospedeiro.idle();
    }

    /** An alarm push for the stand-in's alarm idMsg, carrying this phone's token. */
    static void alarme(String idMsg, String tipoAlarme, String codigo) {
        // Every alarm here is for account 1001, company 77, partition 1 "Casa". The token is read
        // at call time, so it matches the one activation stored, or is empty before activation.
        push("tipoNotificacao", "ALARME", "tipoAlarme", tipoAlarme, "protocoloCodigoEvento", codigo,
                "idsMsgMobileApp", idMsg, "idConta", "1001", "idEmpresa", "77", "nomeConta", "Residência Centro",
                "noParticao", "1", "nomeParticao", "Casa", "permiteArmar", "1", "mensagem", "Alarme na Residência Centro",
                "token", prefs().getString("token", ""));
    }

    static Notification notificacao() {
        // Reads notification id 1. Each push kind tested lands on that id, so a new one replaces
        // the last and this returns the latest. It returns null when nothing was posted, which
        // pushComAppNaFrenteEncaminhaNaTelaPrincipal relies on.
        NotificationManager gerente = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(gerente).getNotification(1);
    }

    /** Taps the posted notification and opens the screen it leads to. */
    static Activity tocaNotificacao() {
        // The content intent's saved Intent is started as the system would start it, so the screen
        // receives exactly the extras the receiver packed.
        return Hospedeiro.abre(shadowOf(notificacao().contentIntent).getSavedIntent());
    }

    /** With the app in the background, an alarm push arrives and the user taps its notification. */
    static Activity abreAlarme(String idMsg, String tipoAlarme, String codigo) {
        // Backgrounding comes first. Otherwise the foreground path opens the screen at once and no
        // notification is posted to tap.
        Hospedeiro.segundoPlano();
        alarme(idMsg, tipoAlarme, codigo);
        return tocaNotificacao();
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    static void confirmaSenha(String senha) {
        // Takes the latest dialog, which must be the password prompt the preceding tap opened;
        // with no dialog shown, findViewById fails.
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(senha);
        modal.findViewById(R.id.enviar_button_modal).performClick();
        // Lets the password check go to the portal and its answer come back, so toasts and portal
        // state are final when the caller checks them.
        Hospedeiro.rodaServicos();
    }

    static String estado(String idMsg) {
        // The portal's recorded state for that message id, e.g. ACEITO after accepting or IGNORADO
        // after ignoring.
        return (String) PortalServer.alarme(idMsg).get("estado");
    }

    @Test
    public void pushEmSegundoPlanoNotificaETocarAbreTelaDoAlarme() {
        // logado 1 makes the notification lead to the alarm screen; the last part of
        // notificacoesPorTipoELogin shows that with 0 it leads to login.
        prefs().put("logado", 1);
        alarme("5001", "NARM", "4+2_NARM");

        Notification n = notificacao();
        assertEquals("ALARME", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarme na Residência Centro", n.extras.getString(Notification.EXTRA_TEXT));
        // Alarm pushes use the alarm channel; titles come from the notification kind and the text
        // from mensagem.
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_ALARME, n.getChannelId());
        Activity aceite = tocaNotificacao();
        assertTrue(aceite instanceof AceiteAlarmeActivity);
        // The NARM code is shown as its readable name. The details line joins the account name
        // with the partition number and name.
        assertEquals("Alarme não ativado", texto(aceite, R.id.nome_alarme));
        assertEquals("Conta: Residência Centro\nPartição: 1 Casa", texto(aceite, R.id.detalhes_alarme));
    }

    @Test
    public void notificacoesPorTipoELogin() {
        prefs().put("logado", 1);
        // An INSPETOR push with AMBIENTEOK posts an inspection notification that opens
        // InspecaoActivity.
        push("tipoNotificacao", "INSPETOR", "tipoResposta", "AMBIENTEOK");
        assertEquals("INSPEÇÃO", notificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(InspecaoActivity.class.getName(), shadowOf(notificacao().contentIntent).getSavedIntent().getComponent().getClassName());
        // AGUARDANDO posts nothing, so id 1 still holds the inspection notification from the push
        // before.
        push("tipoNotificacao", "INSPETOR", "tipoResposta", "AGUARDANDO");
        assertEquals("outra resposta não notifica", InspecaoActivity.class.getName(), shadowOf(notificacao().contentIntent).getSavedIntent().getComponent().getClassName());

        // A message announcing that the panel was armed gets the ALARME ARMADO title on the
        // message channel and leads to MainActivity.
        push("tipoNotificacao", "MENSAGEM", "mensagem", "CENTRAL ARMADA POR JOAO");
        assertEquals("ALARME ARMADO", notificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_MENSAGEM, notificacao().getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notificacao().contentIntent).getSavedIntent().getComponent().getClassName());
        // Any other message keeps the generic MENSAGEM title.
        push("tipoNotificacao", "MENSAGEM", "mensagem", "Manutenção agendada");
        assertEquals("MENSAGEM", notificacao().extras.getString(Notification.EXTRA_TITLE));

        // Once logged out, even an alarm notification leads to LoginActivity, so the user signs in
        // before acting on it.
        prefs().put("logado", 0);
        alarme("5002", "VIOLACAO", "1130");
        assertEquals(LoginActivity.class.getName(), shadowOf(notificacao().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void limparAlarmeApagaNomeDaConta() {
        prefs().put("logado", 1);
        alarme("5001", "NARM", "4+2_NARM");
        // CLEAR puts the alarme flag to 0 and removes the stored account name.
        push("tipoNotificacao", "CLEAR");
        assertEquals(0, prefs().getInt("alarme", -1));
        assertFalse(prefs().contains("push_nomeconta"));

        // This push carries no nomeConta or partition. The details show an empty account and no
        // partition line, which proves the name from the cleared alarm is not reused.
        push("tipoNotificacao", "ALARME", "tipoAlarme", "VIOLACAO", "idsMsgMobileApp", "5002", "mensagem", "Violação");
        Activity aceite = tocaNotificacao();
        assertEquals("Conta: \n", texto(aceite, R.id.detalhes_alarme));
    }

    @Test
    public void pushComAppNaFrenteEncaminhaNaTelaPrincipal() {
        // With the main screen resumed, a message shows as a dialog with the message text, and no
        // notification is posted.
        ativaTelefone();
        push("tipoNotificacao", "MENSAGEM", "mensagem", "Reunião de condomínio amanhã");
        AlertDialog mensagem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mensagem.isShowing());
        assertEquals("Reunião de condomínio amanhã", ((TextView) mensagem.findViewById(android.R.id.message)).getText().toString());
        assertNull(notificacao());

        // In the foreground, an inspection reply brings MainActivity back and clears the inspetor
        // flag to 0.
        push("tipoNotificacao", "INSPETOR", "tipoResposta", "AMBIENTEVIOLADO");
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
        assertEquals(0, prefs().getInt("inspetor", -1));

        // The alarm screen is started exactly once; the empty queue afterwards rules out a
        // duplicate start.
        alarme("5001", "NARM", "4+2_NARM");
        assertTrue(Hospedeiro.abreProxima() instanceof AceiteAlarmeActivity);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A CLEAR that arrives while the user is on the app explains with a toast that another
        // contact took over, and resets the alarme flag.
        push("tipoNotificacao", "CLEAR");
        assertEquals("Tratamento transferido para outro contato", toast());
        assertEquals(0, prefs().getInt("alarme", -1));
    }

    @Test
    public void alarmePendenteAoVoltarAbreSuaTelaEMensagemComArmado() {
        MainActivity main = ativaTelefone();
        // The main screen is stopped, not destroyed. The alarm that arrives meanwhile is held and
        // opens as soon as the screen resumes.
        Hospedeiro.controle(main).pause().stop();
        alarme("5002", "VIOLACAO", "1130");
        Hospedeiro.controle(main).restart().resume();
        Activity aceite = Hospedeiro.abreProxima();
        assertTrue(aceite instanceof AceiteAlarmeActivity);

        // Ignoring returns to the main screen. A disarm message received in the background is
        // shown on resume as a dialog with an empty title, and the mensagem flag goes back to 0.
        toca(aceite, R.id.button_ignorar);
        main = (MainActivity) Hospedeiro.abreProxima();
        Hospedeiro.segundoPlano();
        push("tipoNotificacao", "MENSAGEM", "mensagem", "CENTRAL DESARMADA POR JOAO");
        Hospedeiro.controle(main).restart().resume();
        AlertDialog mensagem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", shadowOf(mensagem).getTitle().toString());
        assertEquals(0, prefs().getInt("mensagem", -1));
    }

    @Test
    public void aceitarNaoArmadoAbreTratamentoEViolacaoAbreDisparo() {
        ativaTelefone();
        Activity aceite = abreAlarme("5001", "NARM", "4+2_NARM");
        // Accepting records ACEITO. The alarm type picks the next screen: NARM opens treatment
        // here, and VIOLACAO opens the firing screen below.
        toca(aceite, R.id.button_aceitar);
        assertEquals("ACEITO", estado("5001"));
        assertTrue(Hospedeiro.abreProxima() instanceof TratamentoActivity);

        aceite = abreAlarme("5002", "VIOLACAO", "1130");
        toca(aceite, R.id.button_aceitar);
        assertTrue(Hospedeiro.abreProxima() instanceof DisparoActivity);
    }

    @Test
    public void alarmeJaTomadoPorOutroContato() {
        ativaTelefone();
        // The portal answers message id 5006 as already taken by another user. The app toasts,
        // returns to the main screen and clears the alarme flag.
        Activity aceite = abreAlarme("5006", "NARM", "4+2_NARM");
        toca(aceite, R.id.button_aceitar);

        assertEquals("Alarme já está em tratamento por outro usuário", toast());
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
        assertEquals(0, prefs().getInt("alarme", -1));
    }

    @Test
    public void bateriaBaixaAbreOsOuIgnora() {
        ativaTelefone();
        Activity aceite = abreAlarme("5004", "BATERIABAIXA", "1302");
        // For low battery, the accept button is relabelled to open a service order, and accepting
        // records OS_GERADA.
        assertEquals("Abrir OS", ((Button) aceite.findViewById(R.id.button_aceitar)).getText().toString());
        toca(aceite, R.id.button_aceitar);
        assertEquals("Pedido de Ordem de Serviço encaminhado com sucesso.", toast());
        assertEquals("OS_GERADA", estado("5004"));

        // The state is set back to NOVO so that the second round starts from an untreated alarm
        // with the same id.
        PortalServer.alarme("5004").put("estado", "NOVO");
        aceite = abreAlarme("5004", "BATERIABAIXA", "1302");
        toca(aceite, R.id.button_ignorar);
        assertEquals("Alarme ignorado com sucesso", toast());
        assertEquals("IGNORADO", estado("5004"));
    }

    @Test
    public void panicoForaDaBaseAbreMapaNaUltimaPosicao() {
        ativaTelefone();
        Hospedeiro.segundoPlano();
        // An out-of-base panic carries no partition fields; the screen works from account and
        // message alone.
        push("tipoNotificacao", "ALARME", "tipoAlarme", "PANICOFORABASE", "idsMsgMobileApp", "5005", "idConta", "1001",
                "idEmpresa", "77", "nomeConta", "Residência Centro", "mensagem", "JOÃO ESTÁ EM PÂNICO",
                "token", prefs().getString("token", ""));
        Activity aceite = tocaNotificacao();
        toca(aceite, R.id.button_aceitar);
        // With no activity able to view geo URIs, accepting only toasts and starts nothing.
        assertEquals("Instale o aplicativo Google Maps", toast());

        // Registers a maps activity with a geo VIEW filter so that the next accept resolves to it
        // and is started.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mapas);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mapas, geo);
        toca(aceite, R.id.button_aceitar);
        Intent mapa = shadowOf(aceite).getNextStartedActivity();
        // The geo URI centres on the last known position and repeats it as a labelled query.
        // Uri.decode undoes the percent-encoding of the label before comparing.
        assertEquals("geo:-20.4697,-54.6201?q=-20.4697,-54.6201(Localização estimada)", Uri.decode(mapa.getDataString()));
        // After the lookup, the details also show the street for that position.
        assertTrue(texto(aceite, R.id.detalhes_alarme).contains("Rua 14 de Julho"));
    }

    @Test
    public void tratamentoProrrogaComSenhaETerceiraErradaSai() {
        ativaTelefone();
        toca(abreAlarme("5001", "NARM", "4+2_NARM"), R.id.button_aceitar);
        Activity tratamento = Hospedeiro.abreProxima();
        assertEquals("Alarme não ativado", texto(tratamento, R.id.nome_evento));

        // Choosing the 30-minute extension and confirming the right password records PRORROGADO
        // and sends tempo 30, then returns to the main screen.
        toca(tratamento, "30 minutos");
        confirmaSenha(SENHA);
        assertEquals("PRORROGADO", estado("5001"));
        assertEquals("30", ultima("prorrogacao").get("tempo"));
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);

        toca(abreAlarme("5001", "NARM", "4+2_NARM"), R.id.button_aceitar);
        tratamento = Hospedeiro.abreProxima();
        // Three wrong passwords in a row: the first two toast and allow a retry, and the third
        // logs the user out.
        for (int i = 0; i < 3; i++) {
            toca(tratamento, "Hoje não");
            confirmaSenha("0000");
            if (i < 2)
                assertEquals("Senha incorreta, por favor tente novamente", toast());
        }
        // The logout opens the login screen and removes the stored token.
        assertTrue(Hospedeiro.abreProxima() instanceof LoginActivity);
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void tratamentoArmaParticaoEAbreCamerasEAutomacao() {
        ativaTelefone();
        toca(abreAlarme("5001", "NARM", "4+2_NARM"), R.id.button_aceitar);
        Activity tratamento = Hospedeiro.abreProxima();

        // From treatment, Câmeras lists the account's two cameras and Automação opens automation,
        // while treatment stays open for the next tap.
        toca(tratamento, "Câmeras");
        Activity cameras = Hospedeiro.abreProxima();
        assertEquals(2, ((GridView) cameras.findViewById(R.id.grid_cameras)).getAdapter().getCount());
        toca(tratamento, "Automação");
        assertTrue(Hospedeiro.abreProxima() instanceof AutomacaoActivity);

        // Arming with the password sets the first partition's armadoDesarmado to 1 on the portal
        // and records ARMADO.
        toca(tratamento, R.id.botao_armar_tratamento);
        confirmaSenha(SENHA);
        assertEquals(1, ((Number) ((Map<String, Object>) ((List<Object>) PortalServer.conta("1001").get("particoes")).get(0)).get("armadoDesarmado")).intValue());
        assertEquals("ARMADO", estado("5001"));
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
    }

    @Test
    public void disparoMostraZonasEFechaComSenha() {
        ativaTelefone();
        toca(abreAlarme("5002", "VIOLACAO", "1130"), R.id.button_aceitar);
        Activity disparo = Hospedeiro.abreProxima();
        // The zone list is fetched after the screen opens, so services run before it is read.
        Hospedeiro.rodaServicos();
        // Each violated zone appears as "Zona", its number and its name.
        assertEquals("Zona 2 - Janela da cozinha", texto(disparo, R.id.list_zonas));

        // Shortcuts to history, service order and panic each open their own screen on top of the
        // firing screen.
        toca(disparo, "Histórico");
        assertTrue(Hospedeiro.abreProxima() instanceof Historico2Activity);
        toca(disparo, "Ordem de serviço");
        assertTrue(Hospedeiro.abreProxima() instanceof SomaOsActivity);
        toca(disparo, "Pânico");
        assertTrue(Hospedeiro.abreProxima() instanceof PanicActivity);

        // A wrong password only toasts. The right one records FINALIZADO and returns to the main
        // screen.
        toca(disparo, "Está tudo bem");
        confirmaSenha("0000");
        assertEquals("Senha incorreta, por favor tente novamente", toast());
        toca(disparo, "Está tudo bem");
        confirmaSenha(SENHA);
        assertEquals("FINALIZADO", estado("5002"));
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
    }

    @Test
    public void desarmeForaDeHoraMostraQuemDesarmouEPedeInspetor() {
        ativaTelefone();
        toca(abreAlarme("5003", "DESARMADOFORAHORA", "1401"), R.id.button_aceitar);
        Activity disparo = Hospedeiro.abreProxima();
        Hospedeiro.rodaServicos();
        // For an off-hours disarm, the title names the event, and the list shows the user number,
        // name and time instead of zones.
        assertEquals("Desarmado fora de hora", disparo.getTitle().toString());
        assertEquals("Desarmado pelo usuário 3 - Pedro Souza às 23:40", texto(disparo, R.id.list_zonas));

        // Requesting an inspector records INSPETOR on the portal with no password step.
        toca(disparo, "Solicitar inspetor");
        assertEquals("INSPETOR", estado("5003"));
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
    }

    @Test
    public void inspecaoMostraRelatorioFotosELibera() {
        MainActivity main = ativaTelefone();
        // Stopping main makes the inspection push post a notification. temFotoInspecao 1 makes the
        // photos button lead to the photo grid.
        Hospedeiro.controle(main).pause().stop();
        push("tipoNotificacao", "INSPETOR", "tipoResposta", "AMBIENTEOK", "idsMsgMobileApp", "5007", "idConta", "1001",
                "idEmpresa", "77", "nomeConta", "Residência Centro", "mensagem", "Ambiente verificado, sem sinais de invasão",
                "temFotoInspecao", "1");
        Activity inspecao = tocaNotificacao();
        assertEquals("Residência Centro", texto(inspecao, R.id.nome_conta));
        assertEquals("Ambiente verificado, sem sinais de invasão", texto(inspecao, R.id.status_inspecao));

        // The inspection has two photos. Tapping position 1 opens the viewer already on page 1.
        toca(inspecao, R.id.button_fotos);
        Activity grade = Hospedeiro.abreProxima();
        GridView fotos = grade.findViewById(R.id.grid_fotos);
        assertEquals(2, fotos.getAdapter().getCount());
        fotos.performItemClick(null, 1, 1);
        Activity foto = Hospedeiro.abreProxima();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) foto.findViewById(R.id.pager)).getCurrentItem());

        // Liberar sends acao LIBERAR, returns to the main screen and clears the inspetor flag.
        toca(inspecao, "Liberar");
        assertEquals("LIBERAR", ultima("inspecao").get("acao"));
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
        assertEquals(0, prefs().getInt("inspetor", -1));
    }
}
