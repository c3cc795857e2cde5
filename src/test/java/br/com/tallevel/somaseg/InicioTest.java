/*
 * Checks where the app goes at start-up and how the main and activation screens look, driven by
 * the preferences the app reads. With nothing stored, LoginActivity leads to TokenActivity. With
 * "logado" and account data stored, it leads to MainActivity, titled with the account name and
 * with each button enabled, dimmed or hidden by its flag. The activation test drives the code mask
 * by appending to and deleting from the field's Editable, as typing would.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InicioTest extends PortalTest {

    @Test
    public void primeiraInstalacaoAbreAtivacao() {
        // Robolectric only queues the activity LoginActivity starts; Hospedeiro.abreProxima opens
        // it, and fails if nothing was started.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Hospedeiro.abreProxima() instanceof TokenActivity);
    }

    @Test
    public void telefoneAtivadoAbrePrincipalComContaEBotoesPorFlag() {
        // The preferences are stored before any activity is built, so the screens find them during
        // setup.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("logado", 1);
        prefs.put("token", "tk");
        prefs.put("code", "123-456");
        prefs.put("nomeConta", "Residência Silva");
        prefs.put("temMakaw", 1);
        prefs.put("temContrato", 1);
        prefs.put("temPanico", 1);
        prefs.put("temBoleto", 0);
        prefs.put("temSac", 1);

        Robolectric.buildActivity(LoginActivity.class).setup();
        Activity main = Hospedeiro.abreProxima();

        assertTrue(main instanceof MainActivity);
        assertEquals("Residência Silva", main.getTitle().toString());
        View panico = main.findViewById(R.id.button_panico);
        View camera = main.findViewById(R.id.button_camera);
        View boleto = main.findViewById(R.id.button_boleto);
        View sac = main.findViewById(R.id.button_sac);
        assertTrue(panico.isEnabled());
        // Enabled buttons keep full opacity and disabled ones are dimmed to half, so the alpha is
        // compared exactly (delta 0).
        assertEquals(1f, panico.getAlpha(), 0);
        assertFalse(camera.isEnabled());
        assertEquals(.5f, camera.getAlpha(), 0);
        assertEquals(View.VISIBLE, boleto.getVisibility());
        assertFalse(boleto.isEnabled());
        assertTrue(sac.isEnabled());
    }

    @Test
    public void semMakawEscondeBoletoSacEComercial() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("logado", 1);
        prefs.put("temMakaw", 0);
        prefs.put("temBoleto", 1);

        // MainActivity is built directly, skipping the LoginActivity routing, since only its
        // buttons are checked.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With temMakaw at 0 these buttons are INVISIBLE, so they keep their layout space, even
        // though temBoleto is 1.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_boleto).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_sac).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_comercial).getVisibility());
    }

    @Test
    public void codigoDeAtivacaoRecebeMascaraEApagaSe() {
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        EditText campo = code.findViewById(R.id.code_ativacao);

        // A single six-digit append still gets the dash after the third digit: "123456" becomes
        // "123-456".
        campo.getText().append("123456");
        assertEquals("123-456", campo.getText().toString());

        campo.getText().clear();
        // Typed one char at a time, the dash goes in after "123", so the fourth digit lands at
        // index 4, giving "123-4".
        for (char c : "1234".toCharArray())
            campo.getText().append(c);
        assertEquals("123-4", campo.getText().toString());

        // Deleting index 4 removes the "4", leaving "123-"; deleting index 3 then removes the
        // dash, and the mask does not put it back while the text shrinks.
        campo.getText().delete(4, 5);
        campo.getText().delete(3, 4);
        assertEquals("123", campo.getText().toString());
        // Typing a digit again puts the dash back in front of it.
        campo.getText().append("9");
        assertEquals("123-9", campo.getText().toString());
    }
}
