/*
 * Drives the app's repeating alarms end to end. Each test activates the phone through PortalTest,
 * changes PortalServer state behind the app's back, fires an alarm with Hospedeiro.disparaAlarme,
 * then calls Hospedeiro.rodaServicos so the work it started runs to its end. It then checks the
 * screen, the AppPreferences store and the requests that reached the server. Alarms are keyed by a
 * string or by null; the tests use null, VERIFY_BACKGROUND and VERIFY_BACKGROUND_INFO_CONTA. The
 * last two tests check the other way round: a logout by wrong passwords, or an account that fails
 * to load at activation, leaves those alarms and services off.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import me.pushy.sdk.services.PushySocketService;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import portal.PortalServer;

/** The repeating alarms, fired as the system fires them, and the services that they keep fresh. */
@SuppressWarnings("unchecked")
public class SegundoPlanoTest extends PortalTest {

    /**
     * Builds a new AppPreferences over the application on each call, so the tests read what the
     * services stored after they ran.
     */
    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void alarmeDoPainelMostraOQueOutroTelefoneArmou() {
        MainActivity main = ativaTelefone();
        // Arms partition 1 of account 1001 on the server only, so the panel can change only
        // through the background request.
        TelaPrincipalTest.particao("1001", 1).put("armadoDesarmado", 1);

        // The alarm keyed by null is the panel one; its request goes to the armadoDesarmado path.
        Hospedeiro.disparaAlarme(null);
        // Firing only sets the work going; this runs it before the checks.
        Hospedeiro.rodaServicos();

        assertEquals("1", ultima("armadoDesarmado").get("liberaArmeDesarme"));
        assertEquals("Casa\nArmado", TelaPrincipalTest.painel(main));
        // The stored partition list holds armadoDesarmado as the string "1", although the server
        // map holds the number 1.
        assertTrue(prefs().getString("ParticoesContaAtual", "").contains("{\"nome\":\"Casa\",\"noParticao\":1,\"armadoDesarmado\":\"1\""));
        // The service posts its notification with id 100 on the BACKGROUND channel.
        Notification aviso = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("br.com.tallevel.somaseg.BACKGROUND", aviso.getChannelId());
    }

    @Test
    public void redirecionamentoLevaOProximoAlarmeAoNovoServidor() {
        MainActivity main = ativaTelefone();
        TelaPrincipalTest.particao("1001", 1).put("armadoDesarmado", 1);
        // From here the server redirects to another host, which the first alarm after the change
        // must follow.
        PortalServer.redirecionarPara("mobile.vigilis.example");

        Hospedeiro.disparaAlarme(null);
        Hospedeiro.rodaServicos();
        // After that first run the panel still reads Desarmado, although the server side is armed.
        assertEquals("Casa\nDesarmado", TelaPrincipalTest.painel(main));
        // The second alarm must go straight to the new host and read the armed state.
        Hospedeiro.disparaAlarme(null);
        Hospedeiro.rodaServicos();

        List<PortalServer.Requisicao> requisicoes = PortalServer.requisicoes();
        assertEquals("mobile.vigilis.example", requisicoes.get(requisicoes.size() - 1).host());
        assertEquals("Casa\nArmado", TelaPrincipalTest.painel(main));
    }

    @Test
    public void alarmeDasContasTrocaDadosEMantemContaEParticaoEscolhidas() {
        MainActivity main = ativaTelefone();
        // Picks position 1, partition 2, as current; the last three asserts check that the refresh
        // keeps this choice.
        TelaPrincipalTest.escolheParticao(main, R.id.desarmado_layout_button, 1);
        PortalServer.conta("1001").put("temBoleto", 0);
        // These server changes, together with dropping account 1002 from the phone's list, are
        // what the accounts alarm must carry into the stored values.
        TelaPrincipalTest.particao("1001", 2).put("nome", "Garagem coberta");
        ((List<Object>) telefone().get("contas")).remove("1002");

        // The accounts alarm re-reads the accounts through the getAccounts path.
        Hospedeiro.disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        Hospedeiro.rodaServicos();

        // The registrationId sent must equal the one kept under registration.
        assertEquals(ultima("getAccounts").get("registrationId"), prefs().getString("registration", ""));
        assertEquals(0, prefs().getInt("temBoleto", 1));
        // Loja Avenida is account 1002's title, so its absence shows the dropped account left the
        // stored Contas list.
        assertFalse(prefs().getString("Contas", "").contains("Loja Avenida"));
        assertEquals("1001", prefs().getString("idConta", ""));
        assertEquals("2", prefs().getString("noParticaoAtual", ""));
        assertEquals("Garagem coberta", prefs().getString("nomeParticaoAtual", ""));
    }

    @Test
    public void contaQueSumiuDaLugarAPrimeiraEContaSemParticoesGuardaAEscolhida() {
        // The removal below drops 1001, the current account, from the phone's list.
        ativaTelefone();
        ((List<Object>) telefone().get("contas")).remove("1001");
        Hospedeiro.disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        Hospedeiro.rodaServicos();

        // With the current account gone, 1002, the first account left, becomes current.
        assertEquals("1002", prefs().getString("idConta", ""));
        Hospedeiro.abre(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // From the launcher, the already active phone opens the main screen, now titled for
        // account 1002.
        Activity main = Hospedeiro.abreProxima();
        assertEquals("Loja Avenida", main.getTitle().toString());
        assertEquals("Loja\nArmado", TelaPrincipalTest.painel(main));

        ((List<Object>) PortalServer.conta("1002").get("particoes")).clear();
        // With 1002's partitions emptied, the refresh still applies its temCamera flag of 0 and
        // keeps partition 1 as the current one.
        PortalServer.conta("1002").put("temCamera", 0);
        Hospedeiro.disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        Hospedeiro.rodaServicos();
        assertEquals(0, prefs().getInt("temCamera", 1));
        assertEquals("1", prefs().getString("noParticaoAtual", ""));
    }

    @Test
    public void alarmeDeVerificacaoReabreOSocketDePushQueParou() {
        ativaTelefone();
        // Activation starts the push socket service.
        assertTrue(Hospedeiro.iniciado(PushySocketService.class));
        Hospedeiro.disparaAlarme("VERIFY_BACKGROUND");
        // While that service runs, the check alarm starts no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Once the socket service is stopped, the next check alarm must start it again.
        Hospedeiro.encerraServico(PushySocketService.class);
        Hospedeiro.disparaAlarme("VERIFY_BACKGROUND");
        Hospedeiro.rodaServicos();
        assertTrue(Hospedeiro.iniciado(PushySocketService.class));
    }

    @Test
    public void sairPelaSenhaErradaParaOPainelEAPrincipalSemLoginParaAsContas() {
        MainActivity main = ativaTelefone();
        // Menu row 1 opens the current-password check.
        TelaPrincipalTest.menu(main, 1);
        Activity validar = Hospedeiro.abreProxima();
        digita(validar, R.id.senha_atual, "0000");
        // The third wrong password is the one that logs out.
        for (int i = 0; i < 3; i++)
            toca(validar, R.id.enviar_button);

        // The logout stops the panel service and cancels both the panel alarm and the check alarm.
        assertFalse(Hospedeiro.iniciado(ArmadoDesarmadoService.class));
        assertNull(Hospedeiro.alarme(null));
        assertNull(Hospedeiro.alarme("VERIFY_BACKGROUND"));
        assertTrue(Hospedeiro.abreProxima() instanceof LoginActivity);

        // Without login, the main screen forwards to TokenActivity and neither starts the accounts
        // service nor sets its alarm.
        Hospedeiro.abre(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(Hospedeiro.abreProxima() instanceof TokenActivity);
        assertFalse(Hospedeiro.iniciado(InformacoesContaService.class));
        assertNull(Hospedeiro.alarme("VERIFY_BACKGROUND_INFO_CONTA"));
    }

    @Test
    public void contaIlegivelNaAtivacaoLimpaEParaOsDoisServicos() {
        // With temFoto missing, account 1001 cannot be read, so activation fails right after the
        // code step.
        PortalServer.conta("1001").remove("temFoto");
        enviaCodigo();

        assertEquals("Não foi possível realizar o login.", toast());
        assertFalse(Hospedeiro.iniciado(ArmadoDesarmadoService.class));
        assertFalse(Hospedeiro.iniciado(InformacoesContaService.class));
        assertNull(Hospedeiro.alarme(null));
        assertNull(Hospedeiro.alarme("VERIFY_BACKGROUND_INFO_CONTA"));
        assertTrue(Hospedeiro.abreProxima() instanceof TokenActivity);
    }
}
