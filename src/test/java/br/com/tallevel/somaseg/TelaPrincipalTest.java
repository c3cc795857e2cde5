/*
 * Checks the main screen against PortalServer: the panel with the current account and partition,
 * arming with the normal, duress or wrong password, the 20-second lock, switching partition and
 * account, changing passwords, notifications, assisted entry and the version check. Helpers at the
 * top read and change the server's partitions, read the panel text and drive the dialogs the
 * screen opens. Most of them end with Hospedeiro.rodaServicos, so every request a tap starts has
 * finished before a test asserts. SegundoPlanoTest and ZonaTest reuse particao, painel,
 * escolheParticao and menu.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import portal.PortalServer;

/**
 * The unchecked casts are needed because the server state is read as plain maps and lists.
 */
@SuppressWarnings("unchecked")
public class TelaPrincipalTest extends PortalTest {

    /**
     * Builds a new AppPreferences on the application on each call, so reads see what the app
     * stored during the test.
     */
    static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Finds an account's partition on the server by noParticao. The value is read as a Number, so
     * an Integer or a Long in the map compares the same. The test fails if no partition matches.
     */
    static Map<String, Object> particao(String idConta, int numero) {
        for (Object particao : (List<Object>) PortalServer.conta(idConta).get("particoes")) {
            if (((Number) ((Map<String, Object>) particao).get("noParticao")).intValue() == numero)
                return (Map<String, Object>) particao;
        }
        throw new AssertionError("partição ausente");
    }

    static boolean armada(String idConta, int numero) {
        // True only when armadoDesarmado is exactly 1; any other number counts as disarmed.
        return ((Number) particao(idConta, numero).get("armadoDesarmado")).intValue() == 1;
    }

    /**
     * The panel has an armed layout and a disarmed layout. If armado_layout is VISIBLE its text is
     * read; if it is INVISIBLE or GONE, the disarmed text is read. The result is what the user
     * sees, for example "Casa\nArmado".
     */
    static String painel(Activity tela) {
        View armado = tela.findViewById(R.id.armado_layout);
        return armado.getVisibility() == View.VISIBLE
                ? ((TextView) tela.findViewById(R.id.armado_layout_text)).getText().toString()
                : ((TextView) tela.findViewById(R.id.desarmado_layout_text)).getText().toString();
    }

    /** Types the password in the open password dialog and confirms it. */
    static void confirmaSenha(String senha, boolean todas) {
        // Takes the dialog shown last, so this must run right after the tap that opens the
        // password dialog.
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(senha);
        // Ticks the all-partitions box; armar_action with it ticked sends command 7 in
        // trocarContaAtivaOutraContaEArmaTodasParticoes.
        if (todas)
            ((CheckBox) modal.findViewById(R.id.checkbox_modal_senha)).setChecked(true);
        // Confirms, then runs the command request, so the toast and the server state can be
        // checked at once.
        modal.findViewById(R.id.enviar_button_modal).performClick();
        Hospedeiro.rodaServicos();
    }

    /** Opens the partition picker with the panel's button and picks the partition at that position. */
    static void escolheParticao(Activity main, int botao, int posicao) {
        // Opens the picker, then clicks a list row by position, not by partition number: position
        // 1 is partition 2, Garagem.
        main.findViewById(botao).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_particoes_modal)).performItemClick(null, posicao, posicao);
        Hospedeiro.rodaServicos();
    }

    /**
     * Clicks a drawer row by index: 0 opens account switching and 1 opens the current-password
     * check. No services run here; the caller opens the next screen.
     */
    static void menu(Activity tela, int item) {
        ((ListView) tela.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
    }

    @Test
    public void principalMostraContaEParticaoAtual() {
        MainActivity main = ativaTelefone();
        // After activation, account 1001 is current; its title is Residência Centro, and its
        // partition 1, Casa, is disarmed on the server.
        assertEquals("Residência Centro", main.getTitle().toString());
        assertEquals("Casa\nDesarmado", painel(main));
        // Clicking desarmar_action arms the partition, as the arming test shows, so it is enabled
        // while the panel reads Desarmado.
        assertTrue(main.findViewById(R.id.desarmar_action).isEnabled());
    }

    @Test
    public void particaoMenosUmVaziaESemLogin() {
        AppPreferences prefs = prefs();
        // Sets the stored state by hand and builds MainActivity directly, with no activation.
        prefs.put("logado", 1);
        prefs.put("noParticaoAtual", "-1");
        prefs.put("ArmadoDesarmado", 1);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Partition -1 shows only the stored armed flag, with no partition name, and the picker
        // button is GONE.
        assertEquals("Armado", painel(main));
        assertEquals(View.GONE, main.findViewById(R.id.armado_layout_button).getVisibility());

        // An empty partition number shows the not-registered text and makes armar_action
        // INVISIBLE, not GONE.
        prefs.put("noParticaoAtual", "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Partição não cadastrada", painel(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.armar_action).getVisibility());

        // With logado set to 0, the screen starts TokenActivity as soon as it is created.
        prefs.put("logado", 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TokenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void atualizarPainelMostraEstadoDoPortal() {
        MainActivity main = ativaTelefone();
        particao("1001", 1).put("armadoDesarmado", 1);

        // The refresh button asks the server; the answer goes both to the panel and to
        // ArmadoDesarmado in preferences.
        toca(main, R.id.desarmado_layout_refresh);

        assertEquals("Casa\nArmado", painel(main));
        assertEquals(1, prefs().getInt("ArmadoDesarmado", 0));
    }

    @Test
    public void escolherParticaoTornaAtualEPerguntaEstado() {
        MainActivity main = ativaTelefone();
        escolheParticao(main, R.id.desarmado_layout_button, 1);

        // The chosen partition is stored as the string "2", and the state request that follows
        // sends noParticao 2.
        assertEquals("2", prefs().getString("noParticaoAtual", ""));
        assertEquals("Garagem\nArmado", painel(main));
        assertEquals("2", ultima("armadoDesarmado").get("noParticao"));

        // From the armed layout, the picker is on armado_layout_button. Position 2 is Escritório,
        // a partition with no users, so its command button is disabled.
        escolheParticao(main, R.id.armado_layout_button, 2);
        assertEquals("Escritório\nDesarmado", painel(main));
        assertFalse("partição sem usuários", main.findViewById(R.id.desarmar_action).isEnabled());
    }

    @Test
    public void armarComSenhaCertaArmaNoPortalETravaVinteSegundos() {
        MainActivity main = ativaTelefone();
        // With the right password, desarmar_action sends command 1 and arms partition 1.
        main.findViewById(R.id.desarmar_action).performClick();
        confirmaSenha(SENHA, false);

        assertTrue(armada("1001", 1));
        assertEquals("Central acatou o comando", toast());
        assertEquals("1", ultima("automacao").get("comando"));
        // After a command the button stays disabled for 20 seconds; Hospedeiro.passa moves the
        // clock past that lock.
        assertFalse(main.findViewById(R.id.desarmar_action).isEnabled());
        Hospedeiro.passa(Duration.ofSeconds(20));
        assertTrue(main.findViewById(R.id.desarmar_action).isEnabled());

        // armar_action then sends the opposite command and disarms the partition.
        main.findViewById(R.id.armar_action).performClick();
        confirmaSenha(SENHA, false);
        assertFalse(armada("1001", 1));
    }

    @Test
    public void senhaErradaCoacaoECurta() {
        MainActivity main = ativaTelefone();
        main.findViewById(R.id.desarmar_action).performClick();
        // A wrong password sends nothing that arms: the partition stays disarmed.
        confirmaSenha("9999", false);
        assertEquals("Senha incorreta, por favor tente novamente", toast());
        assertFalse(armada("1001", 1));

        // Waits out the 20-second lock before each new attempt.
        Hospedeiro.passa(Duration.ofSeconds(20));
        main.findViewById(R.id.desarmar_action).performClick();
        // The duress password shows the user a plain success message while the server records one
        // entry in coacoes.
        confirmaSenha(COACAO, false);
        assertEquals("Comando enviado com sucesso", toast());
        assertEquals(1, ((List<Object>) PortalServer.estado.get("coacoes")).size());

        Hospedeiro.passa(Duration.ofSeconds(20));
        main.findViewById(R.id.desarmar_action).performClick();
        // Two digits fail the check in the app: the error is set on the dialog's password field.
        confirmaSenha("12", false);
        assertEquals("A senha deve conter 4 dígitos", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.senha_modal)).getError().toString());
    }

    @Test
    public void versaoNovaPedeAtualizacaoEStatusAtualizaPainel() {
        // With ultimaVersao at 3.5, activation leaves modalAtualizacao null.
        PortalServer.estado.put("ultimaVersao", "3.5");
        MainActivity main = ativaTelefone();
        assertNull(main.modalAtualizacao);

        // At 4.0, ConsultaVersaoApp shows the update dialog, which cannot be cancelled; the same
        // reply also brings the partition's armed state to the preferences and the panel.
        PortalServer.estado.put("ultimaVersao", "4.0");
        particao("1001", 1).put("armadoDesarmado", 1);
        main.ConsultaVersaoApp();
        Hospedeiro.rodaServicos();

        assertTrue(main.modalAtualizacao.isShowing());
        assertFalse(shadowOf(main.modalAtualizacao).isCancelable());
        assertEquals(1, prefs().getInt("ArmadoDesarmado", 0));
        assertEquals("Casa\nArmado", painel(main));
    }

    @Test
    public void trocarContaAtivaOutraContaEArmaTodasParticoes() {
        // temCamera is 1 on account 1002, yet the Câmeras tap on its screen must only report that
        // no cameras are linked.
        PortalServer.conta("1002").put("temCamera", 1);
        MainActivity main = ativaTelefone();
        menu(main, 0);
        Activity trocar = Hospedeiro.abreProxima();
        ((ListView) trocar.findViewById(R.id.list_contas)).performItemClick(null, 1, 1);
        // Row 1 of the account list is 1002; picking it opens a new main screen titled Loja
        // Avenida.
        Hospedeiro.rodaServicos();

        Activity outra = Hospedeiro.abreProxima();
        assertEquals("Loja Avenida", outra.getTitle().toString());
        assertEquals("Loja\nArmado", painel(outra));
        toca(outra, "Câmeras");
        assertEquals("sem as câmeras da outra conta", "Não existem cameras vinculadas a esta conta", toast());

        // On the armed panel, armar_action with the box ticked sends command 7 and disarms both
        // partitions of 1002.
        outra.findViewById(R.id.armar_action).performClick();
        CheckBox todas = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_modal_senha);
        assertEquals(View.VISIBLE, todas.getVisibility());
        confirmaSenha(SENHA, true);
        assertEquals("7", ultima("automacao").get("comando"));
        assertFalse(armada("1002", 1));
        assertFalse(armada("1002", 2));
    }

    @Test
    public void alterarSenhaValidaAAtualEDefineNovas() {
        MainActivity main = ativaTelefone();
        // The flow goes through three screens: current password, new password, then new duress
        // password.
        menu(main, 1);
        Activity validar = Hospedeiro.abreProxima();
        digita(validar, R.id.senha_atual, SENHA);
        toca(validar, R.id.enviar_button);
        Activity nova = Hospedeiro.abreProxima();
        digita(nova, R.id.nova_senha, "9753");
        toca(nova, R.id.enviar_button);
        Activity coacao = Hospedeiro.abreProxima();
        digita(coacao, R.id.nova_senha, "8642");
        toca(coacao, R.id.enviar_button);

        // The flow ends on the main screen, and the server now holds both new passwords on the
        // phone's record.
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
        assertEquals("9753", telefone().get("senha"));
        assertEquals("8642", telefone().get("senhaCoacao"));
    }

    @Test
    public void terceiraSenhaAtualErradaSaiDoApp() {
        MainActivity main = ativaTelefone();
        menu(main, 1);
        Activity validar = Hospedeiro.abreProxima();
        digita(validar, R.id.senha_atual, "0000");
        // Each wrong try shows the retry toast; the third one logs out to LoginActivity and
        // removes token from preferences.
        toca(validar, R.id.enviar_button);
        assertEquals("Senha incorreta, por favor tente novamente", toast());
        toca(validar, R.id.enviar_button);
        toca(validar, R.id.enviar_button);

        assertTrue(Hospedeiro.abreProxima() instanceof LoginActivity);
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void notificacoesLigamEDesligamNoPortal() {
        MainActivity main = ativaTelefone();
        CheckBox caixa = main.findViewById(R.id.checkbox_notificacao);
        // The box starts ticked. Unticking it sends the change, and the server's account then has
        // pushAtiva 0.
        assertTrue(caixa.isChecked());
        toca(main, R.id.checkbox_notificacao);
        assertEquals(0, PortalServer.conta("1001").get("pushAtiva"));

        // With token set to recusado, the change is refused: the box goes back to ticked and an
        // error toast shows.
        prefs().put("token", "recusado");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        caixa = main.findViewById(R.id.checkbox_notificacao);
        toca(main, R.id.checkbox_notificacao);
        assertTrue("a recusa devolve a caixa", caixa.isChecked());
        assertEquals("Não foi possível alterar a configuração de notificação. Favor tentar novamente.", toast());
    }

    @Test
    public void entradaAssistidaEOffline() {
        MainActivity main = ativaTelefone();
        // Online, assisted entry adds one entry on the server's account and reports success.
        toca(main, R.id.button_ea);
        assertEquals("Entrada assistida solicitada com sucesso", toast());
        assertEquals(1, ((List<Object>) PortalServer.conta("1001").get("entradasAssistidas")).size());

        // Offline, the same tap only shows the no-internet toast.
        semInternet();
        toca(main, R.id.button_ea);
        assertEquals("Sem internet disponível no momento", toast());
    }
}
