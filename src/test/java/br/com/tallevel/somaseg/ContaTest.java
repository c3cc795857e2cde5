/*
 * Robolectric tests of the account services reached from the main menu: service orders,
 * complaints, commercial requests, bills, plan, history, automation outputs, users, photos and
 * cameras. Each test activates the phone, taps a menu entry and opens the next screen. It then
 * checks what is shown against the data the portal holds for account 1001, or checks what the
 * portal recorded. Several tests empty a list on the portal and reopen the screen to cover its
 * empty state. Others cut the network to cover the offline toast.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import portal.PortalServer;

@SuppressWarnings("unchecked")
public class ContaTest extends PortalTest {

    /**
     * The portal's live list for account 1001 under chave. Clearing it changes what the next
     * screen load receives. It may be null when nothing was ever stored under the key.
     */
    static List<Object> lista(String chave) {
        return (List<Object>) PortalServer.conta("1001").get(chave);
    }

    static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Lays out the rows so that getChildAt returns real row views rather than null.
     */
    static ListView linhas(Activity tela, int id) {
        ListView lista = tela.findViewById(id);
        shadowOf(lista).populateItems();
        return lista;
    }

    @Test
    public void ordemDeServicoComDataEDescricao() {
        MainActivity main = ativaTelefone();
        toca(main, "Ordem de serviço");
        Activity os = Hospedeiro.abreProxima();
        // Cancelar only finishes the screen, without sending anything.
        toca(os, "Cancelar");
        assertTrue(os.isFinishing());

        toca(main, "Ordem de serviço");
        os = Hospedeiro.abreProxima();
        // Sending with an empty description is stopped by a field error.
        toca(os, R.id.enviarButton);
        assertEquals("Este campo é obrigatório", ((EditText) os.findViewById(R.id.descricao)).getError().toString());

        // The date is picked through the dialog's OK button. Idling then lets the listener write
        // the chosen day into the field as day/month/year.
        toca(os, R.id.data);
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendario.updateDate(2027, 0, 15);
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hospedeiro.idle();
        assertEquals("15/01/2027", texto(os.getWindow().getDecorView(), R.id.data));
        digita(os, R.id.descricao, "Sensor da garagem dispara sozinho");
        toca(os, R.id.enviarButton);

        assertEquals("Ordem de Serviço criada com sucesso", toast());
        // The newest order is the last in the list. Its date reaches the portal as year-month-day,
        // converted from the displayed form.
        Map<String, Object> ordem = (Map<String, Object>) lista("ordensServico").get(lista("ordensServico").size() - 1);
        assertEquals("2027-01-15", ordem.get("data"));
        assertEquals("Sensor da garagem dispara sozinho", ordem.get("descricao"));
        assertTrue(os.isFinishing());
    }

    @Test
    public void ordemDeServicoSoComContrato() {
        // With temContrato 0, the entry only toasts and no service-order screen is started.
        PortalServer.conta("1001").put("temContrato", 0);
        MainActivity main = ativaTelefone();
        toca(main, "Ordem de serviço");
        assertEquals("A conta ativa no momento não possui contrato vinculado ao Gestor", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reclamacaoEPedidoComercialSaoRegistrados() {
        MainActivity main = ativaTelefone();
        toca(main, "SAC");
        Activity sac = Hospedeiro.abreProxima();
        // An empty complaint is blocked; a filled one is stored on the portal as texto.
        toca(sac, R.id.enviarButton);
        assertEquals("Este campo é obrigatório", ((EditText) sac.findViewById(R.id.reclamacao)).getError().toString());
        digita(sac, R.id.reclamacao, "Atendimento demorou");
        toca(sac, R.id.enviarButton);
        assertEquals("Mensagem enviada com sucesso", toast());
        assertEquals("Atendimento demorou", ((Map<String, Object>) lista("reclamacoes").get(0)).get("texto"));

        toca(main, "Comercial");
        Activity comercial = Hospedeiro.abreProxima();
        digita(comercial, R.id.solicitacao, "Quero mais duas câmeras");
        toca(comercial, R.id.enviarButton);
        assertEquals("Solicitação enviada com sucesso", toast());
        assertEquals("Quero mais duas câmeras", ((Map<String, Object>) lista("solicitacoes").get(0)).get("texto"));
    }

    @Test
    public void reclamacaoSemInternet() {
        MainActivity main = ativaTelefone();
        toca(main, "SAC");
        Activity sac = Hospedeiro.abreProxima();
        // Offline, the send toasts, and the portal list stays missing or empty.
        semInternet();
        digita(sac, R.id.reclamacao, "Atendimento demorou");
        toca(sac, R.id.enviarButton);
        assertEquals("Sem internet disponível no momento", toast());
        assertTrue(lista("reclamacoes") == null || lista("reclamacoes").isEmpty());
    }

    @Test
    public void boletosListadosEEnviados() {
        MainActivity main = ativaTelefone();
        toca(main, "Boletos");
        Activity boletos = Hospedeiro.abreProxima();

        TableLayout tabela = boletos.findViewById(R.id.boleto_table);
        // The two open bills give three table rows, and the send toast counts 2 bills for the
        // account e-mail.
        assertEquals(3, tabela.getChildCount());
        assertTrue(Hospedeiro.textos(tabela).contains("000124"));
        toca(boletos, R.id.enviar_button);
        // Sending every bill is recorded as a single request.
        assertEquals(1, lista("boletosEnviados").size());
        assertEquals("2 boleto(s) enviado(s) para cliente@example.com", toast());

        // With no open bills, the table shows the no-bills message instead of rows.
        lista("titulos").clear();
        toca(main, "Boletos");
        boletos = Hospedeiro.abreProxima();
        assertTrue(Hospedeiro.textos(boletos.findViewById(R.id.boleto_table)).contains("Não há titulos em aberto para este cliente"));
    }

    @Test
    public void planoMostraDadosDoPortal() {
        MainActivity main = ativaTelefone();
        toca(main, "Plano");
        Activity plano = Hospedeiro.abreProxima();
        String texto = texto(plano.getWindow().getDecorView(), R.id.texto_plano);
        assertTrue(texto.startsWith("Monitoramento 24h Plus"));
        assertTrue(texto.contains("R$ 149,90"));
        assertTrue(texto.contains("• Pronta resposta"));
    }

    @Test
    public void historicoPaginaSobDemandaEVazio() {
        MainActivity main = ativaTelefone();
        toca(main, "Histórico");
        Activity historico = Hospedeiro.abreProxima();
        ListView lista = historico.findViewById(R.id.list_historico);
        // The first page holds 10 events and is requested with contador 0. Two "Ver mais" taps
        // reach contador 2 and 25 events, so pages are counted from 0.
        assertEquals(10, lista.getAdapter().getCount());
        assertEquals("0", ultima("historico").get("contador"));

        toca(historico, "Ver mais");
        toca(historico, "Ver mais");
        assertEquals(25, lista.getAdapter().getCount());
        assertEquals("2", ultima("historico").get("contador"));
        // The button hides once the portal has no more events to page.
        assertFalse(historico.findViewById(R.id.button_mais_historico).isShown());

        // With no events at all, the screen shows the no-records text.
        lista("eventos").clear();
        toca(main, "Histórico");
        historico = Hospedeiro.abreProxima();
        assertTrue(historico.findViewById(R.id.text_sem_registros_historico).isShown());
    }

    @Test
    public void saidasDeAutomacaoLigamComSenha() {
        MainActivity main = ativaTelefone();
        toca(main, "Automação");
        Activity automacao = Hospedeiro.abreProxima();
        ListView saidas = linhas(automacao, R.id.list_view_list_item);
        assertEquals("PORTÃO ELETRÔNICO", texto(saidas.getChildAt(0), R.id.nomePgm_card_view_row_automacao));

        // The first row is the gate output. Its button asks for the password before sending the
        // command.
        View ligar = saidas.getChildAt(0).findViewById(R.id.btnLigarPgm_card_view_row_automacao);
        ligar.performClick();
        // A wrong password toasts and the command dialog closes on the reply, while the output
        // stays off (ligada 0).
        AlarmeTest.confirmaSenha("0000");
        assertEquals("Senha incorreta, por favor tente novamente", toast());
        assertFalse("o diálogo do comando fecha na resposta", ShadowDialog.getLatestDialog().isShowing());
        Map<String, Object> portao = (Map<String, Object>) lista("pgms").get(0);
        assertEquals(0, portao.get("ligada"));

        ligar.performClick();
        // The right password switches it on (ligada 1) and sends comando 4.
        AlarmeTest.confirmaSenha(SENHA);
        assertEquals("Central acatou o comando", toast());
        assertEquals(1, portao.get("ligada"));
        assertEquals("4", ultima("automacao").get("comando"));

        // Together with the earlier wrong attempt, these make three wrong passwords, even though a
        // right one came in between. The stored account list is then removed.
        for (int i = 0; i < 2; i++) {
            ligar.performClick();
            AlarmeTest.confirmaSenha("0000");
        }
        assertFalse("a terceira senha errada sai da conta", AlarmeTest.prefs().contains("Contas"));
    }

    @Test
    public void usuariosPorParticaoEVazio() {
        MainActivity main = ativaTelefone();
        toca(main, "Usuários");
        Activity usuarios = Hospedeiro.abreProxima();
        ListView lista = linhas(usuarios, R.id.list_view_list_item);
        // Each of the three users is shown with number and name, plus the name of their partition.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Usuário 3 - Pedro Souza", texto(lista.getChildAt(2), R.id.nomeUsuario_card_view_row_usuario));
        assertEquals("Garagem", texto(lista.getChildAt(2), R.id.particao_card_view_row_usuario));

        lista("usuarios").clear();
        toca(main, "Usuários");
        usuarios = Hospedeiro.abreProxima();
        assertTrue(usuarios.findViewById(R.id.text_sem_registros_list_item).isShown());
    }

    @Test
    public void fotosEmGradeAbremNaFotoTocada() throws InterruptedException {
        MainActivity main = ativaTelefone();
        toca(main, "Fotos");
        Activity imagens = Hospedeiro.abreProxima();
        GridView grade = imagens.findViewById(R.id.grid_imagem);
        assertEquals(3, grade.getAdapter().getCount());

        // Tapping index 2 opens the viewer on page 2. The picture is fetched off the main thread,
        // so the loop polls for its request for at most 200 × 10 ms = 2 s.
        grade.performItemClick(null, 2, 2);
        Activity foto = Hospedeiro.abreProxima();
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) foto.findViewById(R.id.pager)).getCurrentItem());
        boolean servida = false;
        for (int i = 0; i < 200 && !servida; i++) {
            Thread.sleep(10);
            Hospedeiro.idle();
            servida = PortalServer.requisicoes().stream().anyMatch(r -> r.host().equals("www.portal-cliente.example") && r.caminho().equals("/fotos/vermelho.png"));
        }
        assertTrue("a imagem vem do portal", servida);

        // Offline, the photo screen toasts, hides its spinner and shows the no-records text.
        semInternet();
        toca(main, "Fotos");
        imagens = Hospedeiro.abreProxima();
        assertEquals("Sem internet disponível no momento", toast());
        assertFalse(imagens.findViewById(R.id.grid_imagem_progress).isShown());
        assertTrue(imagens.findViewById(R.id.text_sem_registros_grid_imagem).isShown());
    }

    @Test
    public void cameraTocadaTocaNoPlayer() throws ReflectiveOperationException {
        MainActivity main = ativaTelefone();
        toca(main, "Câmeras");
        Activity cameras = Hospedeiro.abreProxima();
        GridView grade = cameras.findViewById(R.id.grid_cameras);
        // Tapping camera 1 opens the player titled with that camera's name, with its stream
        // address passed as urlCamera. No player error dialog may appear.
        grade.performItemClick(null, 1, 1);
        Activity video = Hospedeiro.abreProxima();
        assertEquals("Garagem", video.getTitle().toString());
        assertEquals("rtsp://cameras.example/garagem", video.getIntent().getStringExtra("urlCamera"));
        assertFalse("sem o aviso de erro do player", ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        // Leaving the screen must release the player. The player field is read by reflection,
        // since nothing else exposes it.
        video.onBackPressed();
        Hospedeiro.rodaServicos();
        Field player = CameraVideoActivity.class.getDeclaredField("mediaPlayerVLC");
        player.setAccessible(true);
        assertTrue("o player acaba com a tela", ((org.videolan.libvlc.MediaPlayer) player.get(video)).isReleased());
    }

    @Test
    public void contaSemCameras() {
        ((List<Object>) PortalServer.conta("1001").get("cameras")).clear();
        toca(ativaTelefone(), "Câmeras");
        assertEquals("Não existem cameras vinculadas a esta conta", toast());
    }
}
