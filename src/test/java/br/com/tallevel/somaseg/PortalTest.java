package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * Base of the tests that reach the portal stand-in: it is started fresh for each test, and the
 * app's background tasks run in place so the test can follow each job to its end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    static final String TELEFONE = "67999990000";
    static final String SENHA = "1357";
    static final String COACAO = "2468";

    @Before
    public void iniciaPortal() throws Exception {
        PortalServer.iniciar();
        Hospedeiro.limpa();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void paraPortal() {
        PortalServer.parar();
    }

    static void digita(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    /** Taps a view and runs what the tap sets going. */
    static void toca(Activity tela, int id) {
        tela.findViewById(id).performClick();
        Hospedeiro.rodaServicos();
    }

    /** The stand-in's record of this phone. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> telefone() {
        for (Object telefone : (List<Object>) PortalServer.estado.get("telefones")) {
            if (TELEFONE.equals(((Map<String, Object>) telefone).get("numero")))
                return (Map<String, Object>) telefone;
        }
        throw new AssertionError("telefone ausente");
    }

    /** Taps the visible view that shows this text, as a user does, and runs what it sets going. */
    static void toca(Activity tela, String texto) {
        View view = acha(tela.getWindow().getDecorView(), texto);
        if (view == null)
            throw new AssertionError("sem \"" + texto + "\" na tela");
        view.performClick();
        Hospedeiro.rodaServicos();
    }

    private static View acha(View view, String texto) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && texto.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View achado = acha(((ViewGroup) view).getChildAt(i), texto);
                if (achado != null)
                    return achado;
            }
        }
        return null;
    }

    /** The form fields of the last request that reached this path of the stand-in. */
    static Map<String, String> ultima(String caminho) {
        List<PortalServer.Requisicao> requisicoes = PortalServer.requisicoes();
        for (int i = requisicoes.size() - 1; i >= 0; i--) {
            if (requisicoes.get(i).caminho().equals("/mobile/" + caminho))
                return requisicoes.get(i).campos();
        }
        throw new AssertionError("nenhum pedido a " + caminho);
    }

    /** The phone loses its connection. */
    static void semInternet() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** From the launcher, as a new user does: the phone number, then the code the portal sent. */
    static void enviaCodigo() {
        Hospedeiro.abre(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Activity token = Hospedeiro.abreProxima();
        digita(token, R.id.telefone_token, TELEFONE);
        toca(token, R.id.enviar_solicitacao);

        Activity code = Hospedeiro.abreProxima();
        digita(code, R.id.code_ativacao, PortalServer.codigoAtivacao(TELEFONE));
        toca(code, R.id.enviar_code);
    }

    /** Activates the phone from the launcher, as a new user does, and returns the main screen. */
    static MainActivity ativaTelefone() {
        enviaCodigo();

        Activity senha = Hospedeiro.abreProxima();
        digita(senha, R.id.nova_senha, SENHA);
        toca(senha, R.id.enviar_button);
        Activity coacao = Hospedeiro.abreProxima();
        digita(coacao, R.id.nova_senha, COACAO);
        toca(coacao, R.id.enviar_button);

        Activity main = Hospedeiro.abreProxima();
        assertTrue(main instanceof MainActivity);
        Hospedeiro.rodaServicos();
        return (MainActivity) main;
    }
}
