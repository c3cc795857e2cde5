/*
 * Robolectric tests of activation, which goes from the phone number to a token, then to the SMS
 * code, then to registration and account loading, then to the first mobile and coercion passwords,
 * and finally to the main screen. The tests also cover field validation, portal replies that
 * arrive after the network drops or the portal stops, and a redirect that moves later requests to
 * another host. aoReceber hooks one portal reply so a test can break the network exactly between
 * two steps.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import portal.PortalServer;

public class AtivacaoTest extends PortalTest {

    /**
     * Same kind of handle as AlarmeTest.prefs: a new one per call, used to read what activation
     * stored.
     */
    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * On a fresh install the launcher routes to the token screen, which abreProxima opens from the
     * queued start.
     */
    private static Activity telaDeToken() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        return Hospedeiro.abreProxima();
    }

    @Test
    public void telefoneConhecidoRecebeTokenEAbreCodigo() {
        Activity token = telaDeToken();
        // A known number sends telefone to the portal, stores a non-empty token and moves on to
        // the code screen.
        digita(token, R.id.telefone_token, TELEFONE);
        toca(token, R.id.enviar_solicitacao);

        assertTrue(Hospedeiro.abreProxima() instanceof CodeActivity);
        assertEquals(PortalServer.requisicoes().get(0).campos().get("telefone"), TELEFONE);
        assertTrue(prefs().getString("token", "").length() > 0);
    }

    @Test
    public void telefoneVazioCurtoOuDesconhecido() {
        Activity token = telaDeToken();
        EditText campo = token.findViewById(R.id.telefone_token);

        // An empty field, and then a 7-digit one, are stopped by field errors before any request
        // is sent, since the number must have 11 digits including the area code.
        toca(token, R.id.enviar_solicitacao);
        assertEquals("Este campo é obrigatório", campo.getError().toString());
        digita(token, R.id.telefone_token, "6799999");
        toca(token, R.id.enviar_solicitacao);
        assertEquals("O campo deve possuir 11 dígitos com DDD. Exemplo: 67999999999", campo.getError().toString());
        assertTrue(PortalServer.requisicoes().isEmpty());

        // A well-formed number the portal does not know gets a toast and no new screen.
        digita(token, R.id.telefone_token, "11900000000");
        toca(token, R.id.enviar_solicitacao);
        assertEquals("Número de telefone inválido", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void codigoCertoRegistraCarregaContasEPedeSenha() {
        // A correct code asks for the first password (tipoSenha 0), sets logado to 1 and stores
        // the first account's name and the full account list.
        enviaCodigo();

        Intent senha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrocarSenhaActivity.class.getName(), senha.getComponent().getClassName());
        assertEquals(0, senha.getIntExtra("tipoSenha", -1));
        assertEquals(1, prefs().getInt("logado", 0));
        assertEquals("Residência Centro", prefs().getString("nomeConta", ""));
        assertTrue(prefs().getString("Contas", "").contains("Loja Avenida"));
        // The registration id stored locally must equal the one the portal keeps for this phone;
        // both services must have been started.
        String registro = prefs().getString("registration", "");
        Map<String, Object> telefone = telefone();
        assertEquals(registro, telefone.get("registrationId"));
        assertTrue(Hospedeiro.iniciado(ArmadoDesarmadoService.class));
        assertTrue(Hospedeiro.iniciado(InformacoesContaService.class));
    }

    /** Runs this once, when the app gets the next reply with this action, before the screens opened later do. */
    private static void aoReceber(String acao, Runnable antes) {
        // The filter's action is the portal reply prefix plus acao, so RECEIVE_HTTP_CODE matches
        // the reply to the code check. The receiver unregisters inside onReceive so that antes
        // runs for that one reply only.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                antes.run();
            }
        }, new IntentFilter("br.com.tallevel.mastersecurity.portal.action." + acao));
    }

    @Test
    public void registroOuContasSemRespostaFechamOProgresso() {
        // The current network info is kept so that it can be restored after semInternet.
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conectada = rede.getActiveNetworkInfo();
        // The network is cut as the code reply arrives, so the registration step that follows
        // fails.
        aoReceber("RECEIVE_HTTP_CODE", PortalTest::semInternet);
        enviaCodigo();
        // enviaCodigo returns nothing, so the resumed code screen is taken from the lifecycle
        // registry for the second round.
        Activity code = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // The failure toasts, closes the progress dialog and leaves logado unset, so the code has
        // to be entered again.
        assertTrue(toast().startsWith("Falha ao registrar o serviço de notificação"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("o código volta a ser pedido", prefs().contains("logado"));

        shadowOf(rede).setActiveNetworkInfo(conectada);
        // Stopping the portal after the registration reply leaves the account load unanswered,
        // which must also end in a toast and a closed dialog.
        aoReceber("RECEIVE_HTTP_REGISTRATION", PortalServer::parar);
        toca(code, R.id.enviar_code);
        assertEquals("Não foi possível validar o código. Tente novamente!", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void codigoErradoENoToken() {
        Activity token = telaDeToken();
        digita(token, R.id.telefone_token, TELEFONE);
        toca(token, R.id.enviar_solicitacao);
        Activity code = Hospedeiro.abreProxima();

        // The screen is recreated while the wrong-code request is pending, and the reply still
        // reaches the new instance as a toast without opening anything.
        digita(code, R.id.code_ativacao, "000000");
        code.findViewById(R.id.enviar_code).performClick();
        ActivityController<? extends Activity> controle = Hospedeiro.controle(code);
        controle.recreate();
        code = controle.get();
        Hospedeiro.rodaServicos();
        assertEquals("Código inválido.", toast());
        assertTrue(shadowOf(code).getNextStartedActivity() == null);

        // An unknown token sends the user back to the token screen and finishes the code screen.
        prefs().put("token", "desconhecido");
        toca(code, R.id.enviar_code);
        assertEquals(TokenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(code.isFinishing());
    }

    @Test
    public void primeirasSenhasDefinemMobileECoacaoEAbremPrincipal() {
        // Both passwords set during activation are stored on the portal, and the main title is the
        // first account's name.
        MainActivity main = ativaTelefone();

        Map<String, Object> telefone = telefone();
        assertEquals(SENHA, telefone.get("senha"));
        assertEquals(COACAO, telefone.get("senhaCoacao"));
        assertEquals("Residência Centro", main.getTitle().toString());
    }

    @Test
    public void senhaCurtaOuCoacaoIgualNaoSaoEnviadas() {
        // Opened directly at the coercion step (tipoSenha 1), with the current mobile password
        // passed in so the two can be compared.
        Activity senha = Robolectric.buildActivity(TrocarSenhaActivity.class,
                new Intent().putExtra("tipoSenha", 1).putExtra("senhaMobile", SENHA)).setup().get();
        EditText campo = senha.findViewById(R.id.nova_senha);

        // Two digits fail the 4-digit rule. A coercion password equal to the mobile password is
        // refused. Neither case sends a request.
        digita(senha, R.id.nova_senha, "12");
        toca(senha, R.id.enviar_button);
        assertEquals("A senha deve conter 4 dígitos", campo.getError().toString());
        digita(senha, R.id.nova_senha, SENHA);
        toca(senha, R.id.enviar_button);
        assertEquals("Por favor insira uma senha diferente", campo.getError().toString());
        assertEquals("Informe a nova senha de coação", ((TextView) senha.findViewById(R.id.label_trocar_senha)).getText().toString());
        assertTrue(PortalServer.requisicoes().isEmpty());
    }

    @Test
    public void inicioPosteriorVaiDiretoAPrincipalEAgendaVerificacao() {
        ativaTelefone();

        // A later start skips activation, goes straight to the main screen and schedules the
        // background check every 30000 ms.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Hospedeiro.abreProxima() instanceof MainActivity);
        assertEquals(30000, Hospedeiro.alarme("VERIFY_BACKGROUND").getIntervalMs());
    }

    @Test
    public void redirecionamentoLevaOsPedidosAoNovoServidor() {
        // The first request goes to the default host, whose answer redirects. The retry of
        // getToken goes to the new host with idServidorEmpresa 2, and the redirect URL is kept in
        // preferences.
        PortalServer.redirecionarPara("mobile.vigilis.example");
        Activity token = telaDeToken();
        digita(token, R.id.telefone_token, TELEFONE);
        toca(token, R.id.enviar_solicitacao);

        List<PortalServer.Requisicao> requisicoes = PortalServer.requisicoes();
        assertEquals("mobile.portal.example", requisicoes.get(0).host());
        assertEquals("mobile.vigilis.example", requisicoes.get(1).host());
        assertEquals("/mobile/getToken", requisicoes.get(1).caminho());
        assertEquals("2", requisicoes.get(1).campos().get("idServidorEmpresa"));
        assertNotNull(prefs().getString("urlRedirecionamento", null));
        assertTrue(Hospedeiro.abreProxima() instanceof CodeActivity);
    }
}
