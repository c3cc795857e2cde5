/*
 * Covers the zones screen opened from the main screen's Zonas row. AnularZonaFragment marks the
 * ticked zones anulada with command 3. AnularArmarZonaFragment does the same and also arms, with
 * command 1, or with command 6 when its all-partitions switch is on. Both tabs list account 1001's
 * zones from PortalServer. Helpers find a tab fragment, lay out its list so its rows exist as
 * views, find a row by its leading text, tick a row and confirm a command with a password. Tests
 * move the ViewPager to reach the second tab and then run Hospedeiro.rodaServicos, so the tab's
 * load has finished before it is read.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import br.com.tallevel.somaseg.zonasActivity.AnularArmarZonaFragment;
import br.com.tallevel.somaseg.zonasActivity.AnularZonaFragment;
import br.com.tallevel.somaseg.zonasActivity.ZonaNovaActivity;
import portal.PortalServer;

/**
 * The unchecked casts are needed because the server state is read as plain maps and lists.
 */
@SuppressWarnings("unchecked")
public class ZonaTest extends PortalTest {

    /**
     * Looks up a zone of account 1001 on the server by numeric id. In this data the id is 100 plus
     * the number shown, for example Zona 7 is id 107.
     */
    static Map<String, Object> zona(int id) {
        for (Object zona : (List<Object>) PortalServer.conta("1001").get("zonas")) {
            if (((Number) ((Map<String, Object>) zona).get("id")).intValue() == id)
                return (Map<String, Object>) zona;
        }
        throw new AssertionError("zona ausente");
    }

    /**
     * Searches the fragments the activity's support FragmentManager holds. A tab not yet created
     * fails the test, which is why the tests move the ViewPager and run services before asking for
     * the second tab.
     */
    static Fragment aba(Activity zonas, Class<? extends Fragment> classe) {
        for (Fragment fragment : ((ZonaNovaActivity) zonas).getSupportFragmentManager().getFragments()) {
            if (classe.isInstance(fragment))
                return fragment;
        }
        throw new AssertionError("aba ausente");
    }

    /** The tab's zone list, laid out as on a tall screen so every row is there. */
    static RecyclerView lista(Fragment aba) {
        RecyclerView lista = aba.getView().findViewById(R.id.recycler_view);
        // Measure must come before layout; the RecyclerView then creates a child view for each row
        // that fits in the 20000-pixel height.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        return lista;
    }

    /**
     * Matches a row whose joined text starts with the zone title and a line break. The full title
     * is needed: "Zona 1" alone does not match "Zona 1 - Porta da sala\n…".
     */
    static View linha(RecyclerView lista, String zona) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (Hospedeiro.textos(lista.getChildAt(i)).startsWith(zona + "\n"))
                return lista.getChildAt(i);
        }
        throw new AssertionError("sem a linha " + zona);
    }

    static void marca(Fragment aba, String zona) {
        // performClick toggles the box and runs its click listener, as a user tap does.
        linha(lista(aba), zona).findViewById(R.id.checkBox_card_view_row_zona).performClick();
    }

    /**
     * Taps the tab's command button, fills the password dialog shown last, confirms, then runs the
     * request the confirmation starts.
     */
    static void confirma(Fragment aba, int botao, String senha) {
        aba.getView().findViewById(botao).performClick();
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(senha);
        modal.findViewById(R.id.enviar_button_modal).performClick();
        Hospedeiro.rodaServicos();
    }

    /**
     * Activates the phone, taps the Zonas text on the main screen and returns the zones screen.
     */
    static Activity abreZonas() {
        toca(ativaTelefone(), "Zonas");
        return Hospedeiro.abreProxima();
    }

    @Test
    public void zonasAgrupadasPorParticao() {
        Fragment anular = aba(abreZonas(), AnularZonaFragment.class);
        RecyclerView lista = lista(anular);

        // textos joins the row texts with line breaks. A partition's name heads its zones, and
        // zone 7, which has no partition, follows zone 6 with no header of its own.
        String textos = Hospedeiro.textos(lista);
        assertTrue(textos.startsWith("Casa\nZona 1 - Porta da sala\n"));
        assertTrue(textos.contains("Garagem\nZona 4 - Portão da garagem\n"));
        assertTrue("zona sem partição, sem cabeçalho", textos.contains("Escritório\nZona 6 - Sala de reunião\nViolada: \nNão\nAnulada: \nNão\nZona 7 - Cerca elétrica\n"));
        assertTrue(Hospedeiro.textos(linha(lista, "Zona 2 - Janela da cozinha")).contains("Violada: \nSim"));
        assertTrue(Hospedeiro.textos(linha(lista, "Zona 5 - Porta da garagem")).contains("Anulada: \nSim"));
        // A zone that is already anulada cannot be ticked again.
        assertFalse(linha(lista, "Zona 5 - Porta da garagem").findViewById(R.id.checkBox_card_view_row_zona).isEnabled());
    }

    @Test
    public void anularZonasMarcadas() {
        Fragment anular = aba(abreZonas(), AnularZonaFragment.class);
        // With nothing ticked, the button warns and sends no command.
        anular.getView().findViewById(R.id.button_anular_activity_anular_zona).performClick();
        assertEquals("Selecione pelo menos uma zona para anular", toast());

        marca(anular, "Zona 1 - Porta da sala");
        marca(anular, "Zona 7 - Cerca elétrica");
        confirma(anular, R.id.button_anular_activity_anular_zona, SENHA);

        assertEquals("Central acatou o comando", toast());
        // The ticked zones' ids are sent comma-joined, with command 3.
        assertEquals("101,107", ultima("automacao").get("idZonasSelecionadas"));
        assertEquals("3", ultima("automacao").get("comando"));
        assertEquals(1, zona(101).get("anulada"));
        assertEquals(1, zona(107).get("anulada"));
        // The list reloads after the command and shows zone 1 as anulada.
        assertTrue(Hospedeiro.textos(linha(lista(anular), "Zona 1 - Porta da sala")).contains("Anulada: \nSim"));
    }

    @Test
    public void senhaErradaETerceiraSaiSemQuebrarNasDuasAbas() {
        Activity zonas = abreZonas();
        Fragment anular = aba(zonas, AnularZonaFragment.class);
        marca(anular, "Zona 1 - Porta da sala");
        // A wrong password leaves zone 101 as it was on the server.
        confirma(anular, R.id.button_anular_activity_anular_zona, "0000");
        assertEquals("Senha incorreta, por favor tente novamente", toast());
        assertEquals(0, zona(101).get("anulada"));

        ((ViewPager) zonas.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs the second tab's load before the tab is looked up.
        Hospedeiro.rodaServicos();
        Fragment armar = aba(zonas, AnularArmarZonaFragment.class);
        marca(armar, "Zona 1 - Porta da sala");
        // Three wrong passwords from this tab log out, which removes Contas from preferences.
        for (int i = 0; i < 3; i++)
            confirma(armar, R.id.button_anular_armar_activity_zona, "0000");
        assertFalse("a terceira senha errada sai da conta", new AppPreferences(RuntimeEnvironment.getApplication()).contains("Contas"));
    }

    @Test
    public void semInternetNaoFicaCarregando() {
        MainActivity main = ativaTelefone();
        // Offline, opening the zones screen shows the toast and hides the list's progress view.
        semInternet();
        toca(main, "Zonas");
        Fragment anular = aba(Hospedeiro.abreProxima(), AnularZonaFragment.class);
        assertEquals("Sem internet disponível no momento", toast());
        assertFalse(anular.getView().findViewById(R.id.progress_list_item).isShown());
    }

    @Test
    public void abasDaTelaRecriadaRecarregam() {
        // Hospedeiro.controle gives the controller for the open screen. After recreate, the new
        // activity's second tab must load its zones again.
        ActivityController<? extends Activity> controle = Hospedeiro.controle(abreZonas());
        controle.recreate();
        Activity zonas = controle.get();
        ((ViewPager) zonas.findViewById(R.id.viewpager)).setCurrentItem(1);
        Hospedeiro.rodaServicos();

        assertTrue(Hospedeiro.textos(lista(aba(zonas, AnularArmarZonaFragment.class))).contains("Zona 2 - Janela da cozinha"));
    }

    @Test
    public void anularEArmarParticaoEPainelMostraArmado() {
        MainActivity main = ativaTelefone();
        toca(main, "Zonas");
        Activity zonas = Hospedeiro.abreProxima();
        ((ViewPager) zonas.findViewById(R.id.viewpager)).setCurrentItem(1);
        Hospedeiro.rodaServicos();
        Fragment armar = aba(zonas, AnularArmarZonaFragment.class);
        // With the default users, the all-partitions row is GONE; armarTodasAsParticoesComCoacao
        // adds a user on partition 3, and the switch then shows.
        assertEquals("só partições com usuários", View.GONE, armar.getView().findViewById(R.id.linear_layout_arme_total_activity_zona).getVisibility());

        // Ticking zone 2 and confirming sends command 1: zone 102 becomes anulada and the
        // account's first partition is armed.
        marca(armar, "Zona 2 - Janela da cozinha");
        confirma(armar, R.id.button_anular_armar_activity_zona, SENHA);

        assertEquals("1", ultima("automacao").get("comando"));
        assertEquals(1, zona(102).get("anulada"));
        assertEquals(1, ((Number) ((Map<String, Object>) ((List<Object>) PortalServer.conta("1001").get("particoes")).get(0)).get("armadoDesarmado")).intValue());

        // After going back, a refresh on the main panel shows the arming done from the zones
        // screen.
        zonas.onBackPressed();
        Hospedeiro.rodaServicos();
        toca(main, R.id.desarmado_layout_refresh);
        assertEquals("Casa\nArmado", TelaPrincipalTest.painel(main));
    }

    @Test
    public void armarTodasAsParticoesComCoacao() {
        // This user on partition 3 is what makes the all-partitions switch visible.
        Map<String, Object> usuario = new java.util.LinkedHashMap<>();
        usuario.put("numero", 4);
        usuario.put("nome", "Lúcia Reis");
        usuario.put("numeroParticao", 3);
        ((List<Object>) PortalServer.conta("1001").get("usuarios")).add(usuario);
        Activity zonas = abreZonas();
        ((ViewPager) zonas.findViewById(R.id.viewpager)).setCurrentItem(1);
        Hospedeiro.rodaServicos();
        Fragment armar = aba(zonas, AnularArmarZonaFragment.class);

        Switch todas = armar.getView().findViewById(R.id.switch_arme_total_activity_zona);
        assertTrue(todas.isShown());
        // Turns the switch on and lets the main looper run before ticking a zone.
        todas.performClick();
        Hospedeiro.idle();
        marca(armar, "Zona 6 - Sala de reunião");
        confirma(armar, R.id.button_anular_armar_activity_zona, COACAO);

        // With the switch on and the duress password, the command is 6, zone 106 becomes anulada,
        // one coação entry is recorded and the zones screen finishes.
        assertEquals("6", ultima("automacao").get("comando"));
        assertEquals(1, zona(106).get("anulada"));
        assertEquals(1, ((List<Object>) PortalServer.estado.get("coacoes")).size());
        assertTrue(zonas.isFinishing());
    }
}
