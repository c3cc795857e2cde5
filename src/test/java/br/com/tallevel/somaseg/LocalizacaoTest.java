/*
 * Exercises the location-based alerts against PortalServer: panic, medical and vehicle
 * emergencies, the emergency screen and the secure-entry countdown. The assertions read the
 * server's recorded requests and account state. Helpers set the GPS fix and the permissions
 * through Robolectric shadows, answer Dexter's permission screen, and use Hospedeiro to open
 * started activities, run started services and advance the main looper's clock. Each test keeps
 * the same order: activate the phone, tap a button, settle the permission, then drain the services
 * before reading the toast or the server. The panic tests also have to wake PanicoService's
 * thread, which waits outside the looper.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Server state comes back as untyped maps and lists and is cast at each read.
 */
@SuppressWarnings("unchecked")
public class LocalizacaoTest extends PortalTest {

    static void permiteLocalizacao() {
        // Both location permissions are granted, so the app's permission checks pass without any
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The phone's position, as its GPS reports it. */
    static void posicao(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager gerente = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is handed to the shadow LocationManager, which passes it on to the app's
        // location listeners.
        shadowOf(gerente).simulateLocation(location);
    }

    /** Lets Dexter's permission screen run, answering the system's permission prompt when it asks. */
    static void dexter(boolean concede) {
        // The intent is only peeked: if it is not Dexter's screen, it stays queued for the
        // caller's own abreProxima.
        Intent tela = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (tela == null || !DexterActivity.class.getName().equals(tela.getComponent().getClassName())) {
            // With no Dexter screen queued, only the started services are run.
            Hospedeiro.rodaServicos();
            return;
        }
        Activity dexter = Hospedeiro.abreProxima();
        // A recorded request means Dexter found the permission missing; when it is already
        // granted, there is nothing to answer.
        if (shadowOf(dexter).getLastRequestedPermission() != null) {
            // The system's prompt is dropped from the started-activity queue, so a later
            // abreProxima does not open it.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (concede)
                permiteLocalizacao();
            // The answer reuses the request code Dexter asked with, so its callback matches that
            // request; only ACCESS_FINE_LOCATION is reported.
            dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        Hospedeiro.rodaServicos();
    }

    static List<Object> emergencias() {
        // The list can be null until the first emergency is recorded, which
        // semFixEmDezSegundosEnviaSemLocalizacao allows for.
        return (List<Object>) PortalServer.conta("1001").get("emergencias");
    }

    static long atualizacoes() {
        // Counts the location updates the portal received for every panic, not only the current
        // one.
        return PortalServer.requisicoes().stream().filter(r -> r.caminho().endsWith("/atualizaLocalizacaoPanico")).count();
    }

    /**
     * PanicoService sleeps 30 s between updates; an interrupt makes its loop go on at once. Lets
     * it run until the condition holds (20 s at most).
     */
    static void esperaPanico(BooleanSupplier pronto) throws InterruptedException {
        // The limit runs on the real clock: the service's thread waits outside the looper, so it
        // is woken by interrupts instead of by Hospedeiro.passa.
        long limite = System.currentTimeMillis() + 20000;
        while (!pronto.getAsBoolean() && System.currentTimeMillis() < limite) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement linha : thread.getStackTrace()) {
                    // A thread is interrupted only while it is in a timed wait and one of its
                    // frames belongs to PanicoService or its inner classes (startsWith also
                    // matches the "$" names). Other threads' waits are left alone.
                    if (linha.getClassName().startsWith(PanicoService.class.getName()) && thread.getState() == Thread.State.TIMED_WAITING)
                        thread.interrupt();
                }
            }
            // The short sleep gives the woken thread time to send its request before services and
            // looper callbacks are drained.
            Thread.sleep(10);
            Hospedeiro.rodaServicos();
        }
    }

    @Test
    public void panicoEnviaPosicaoEAcompanhaAteConcluir() throws InterruptedException {
        MainActivity main = ativaTelefone();
        permiteLocalizacao();
        posicao(-20.46, -54.61);
        toca(main, "Pânico");
        Activity panico = Hospedeiro.abreProxima();
        // The permission is already granted, so Dexter requests nothing and its screen only runs
        // its check.
        dexter(true);

        toca(panico, R.id.panic_button);
        assertEquals("Pânico enviado com sucesso", toast());
        // The id the app stored for the panic ties the portal's alarm to the later location
        // updates.
        String idPanico = prefsPanico();
        Map<String, Object> alarme = PortalServer.alarme(idPanico);
        assertEquals("-20.46", ultima("geraAlarmePanic").get("latitude"));
        assertTrue(panico.isFinishing());

        // Waits until the service's loop has sent at least one update after the initial alarm.
        esperaPanico(() -> atualizacoes() > 0);
        assertEquals(idPanico, ultima("atualizaLocalizacaoPanico").get("idMessagePanico"));
        assertTrue(Hospedeiro.iniciado(PanicoService.class));

        // Once the alarm is closed on the portal, the service stops itself; rodaServicos inside
        // esperaPanico sees this through isStoppedBySelf and drops it.
        PortalServer.encerrarAlarme(idPanico);
        esperaPanico(() -> !Hospedeiro.iniciado(PanicoService.class));
        assertFalse("o serviço para quando o pânico é concluído", Hospedeiro.iniciado(PanicoService.class));
        // The alarm must hold the first position plus at least one update.
        assertTrue(((List<Object>) alarme.get("posicoes")).size() >= 2);
    }

    static String prefsPanico() {
        return new net.grandcentrix.tray.AppPreferences(RuntimeEnvironment.getApplication()).getString("idMessagePanico", "");
    }

    @Test
    public void panicoSemPermissaoSaiSemLocalizacao() {
        MainActivity main = ativaTelefone();
        toca(main, "Pânico");
        Activity panico = Hospedeiro.abreProxima();
        // With the permission denied, the alarm still goes out, with the latitude sent as "0.0".
        dexter(false);

        toca(panico, R.id.panic_button);
        assertEquals("Pânico enviado com sucesso, porém, sem localização", toast());
        assertEquals("0.0", ultima("geraAlarmePanic").get("latitude"));
    }

    @Test
    public void emergenciaMedicaEVeicularDaTelaPrincipal() {
        MainActivity main = ativaTelefone();
        posicao(-20.47, -54.62);
        toca(main, "Emergência médica");
        dexter(true);
        assertEquals("Emergência médica enviada com sucesso", toast());
        Map<String, Object> enviada = (Map<String, Object>) emergencias().get(0);
        assertEquals("MEDICA", enviada.get("acao"));
        // The emergency record keeps the latitude as a number, unlike the string in the panic
        // request.
        assertEquals(-20.47, (Double) ((Map<String, Object>) enviada.get("posicao")).get("latitude"), 0);

        LocationManager gerente = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS switched off, the vehicle alert is sent without a location.
        shadowOf(gerente).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        toca(main, "Pane veicular");
        dexter(true);
        assertEquals("Pane de veículo enviada com sucesso, porém, sem localização", toast());

        // With no connection the alert is refused, and the progress dialog must be closed as well.
        semInternet();
        toca(main, "Emergência médica");
        dexter(true);
        assertEquals("Sem internet disponível no momento", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void semFixEmDezSegundosEnviaSemLocalizacao() {
        MainActivity main = ativaTelefone();
        toca(main, "Emergência médica");
        dexter(true);
        // No position was simulated, so nothing has been sent yet.
        assertTrue(emergencias() == null || emergencias().isEmpty());

        // Ten seconds on the main looper reach the no-fix timeout; rodaServicos then runs the send
        // that the timeout starts.
        Hospedeiro.passa(Duration.ofSeconds(10));
        Hospedeiro.rodaServicos();
        assertEquals("Emergência médica enviada com sucesso, porém, sem localização", toast());
    }

    @Test
    public void permissaoNegadaParaSempreAbreConfiguracoes() {
        MainActivity main = ativaTelefone();
        toca(main, "Emergência médica");
        // The app treats this denial as permanent: it shows the toast and opens this app's
        // settings page, which is read below from the started-activity queue.
        dexter(false);

        assertEquals("Entre nas configurações de permissões e habilite a utilização da localização", toast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void telaDeEmergenciaEnviaEEncerraProgresso() {
        MainActivity main = ativaTelefone();
        permiteLocalizacao();
        posicao(-20.48, -54.63);
        toca(main, "Emergência");
        Activity emergencia = Hospedeiro.abreProxima();

        toca(emergencia, "Outras emergências");
        assertEquals("Emergência enviada com sucesso", toast());
        // The form is shown again after the send, so the progress state has ended.
        assertTrue(emergencia.findViewById(R.id.emergencia_form).isShown());
        assertEquals("OUTROS", ((Map<String, Object>) emergencias().get(0)).get("acao"));
    }

    /** The emergency screen asks for the location; the user allows it, and the client starts connecting. */
    static Activity emergenciaPermitida(MainActivity main) {
        // The permission is revoked first, so the emergency screen asks for it itself; the answer
        // is then delivered by hand with Constants.GPS_PERMISSION.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        toca(main, "Emergência");
        Activity emergencia = Hospedeiro.abreProxima();
        permiteLocalizacao();
        // The grant comes before the callback, as in dexter.
        emergencia.onRequestPermissionsResult(Constants.GPS_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        return emergencia;
    }

    @Test
    public void telaDeEmergenciaAntesDeConectarEnviaEFecha() {
        MainActivity main = ativaTelefone();
        // The tap comes right after the permission answer, before any fix, so the alert goes out
        // without a location.
        toca(emergenciaPermitida(main), "Emergência médica");
        assertEquals("Emergência médica enviada com sucesso, porém, sem localização", toast());
        assertEquals("MEDICA", ((Map<String, Object>) emergencias().get(0)).get("acao"));

        // A second screen, opened the same way, is taken through pause, stop and destroy right
        // after the permission answer.
        Hospedeiro.controle(emergenciaPermitida(main)).pause().stop().destroy();
    }

    /** From the main screen, with the location allowed and a position set, the secure entry starts. */
    static Activity abreEntradaSegura() {
        MainActivity main = ativaTelefone();
        posicao(-20.49, -54.64);
        toca(main, "Entrada segura");
        Activity entrada = Hospedeiro.abreProxima();
        dexter(true);
        return entrada;
    }

    @Test
    public void entradaSeguraConfirmadaComSenha() {
        Activity entrada = abreEntradaSegura();
        Button contagem = entrada.findViewById(R.id.button_countdown);

        // The countdown ticks on the main looper from 03:00, so ten seconds later it shows 02:50.
        Hospedeiro.passa(Duration.ofSeconds(10));
        assertEquals("02:50", contagem.getText().toString());

        toca(entrada, R.id.button_countdown);
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText("0000");
        modal.findViewById(R.id.enviar_button_modal).performClick();
        Hospedeiro.rodaServicos();
        assertEquals("Erro ao enviar finalizar entrada segura", toast());
        Hospedeiro.passa(Duration.ofSeconds(5));
        assertEquals("02:45", contagem.getText().toString());

        toca(entrada, R.id.button_countdown);
        // Cancelling the dialog leaves the countdown running.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelar_button_modal).performClick();
        Hospedeiro.rodaServicos();
        Hospedeiro.passa(Duration.ofSeconds(5));
        assertEquals("02:40", contagem.getText().toString());

        toca(entrada, R.id.button_countdown);
        modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(SENHA);
        modal.findViewById(R.id.enviar_button_modal).performClick();
        Hospedeiro.rodaServicos();
        assertEquals("Entrada segura finalizada com sucesso", toast());
        assertTrue(entrada.isFinishing());
        Map<String, Object> registro = (Map<String, Object>) ((List<Object>) PortalServer.conta("1001").get("entradasSeguras")).get(0);
        assertEquals("SEGURO", registro.get("acao"));
    }

    @Test
    public void entradaSeguraEsgotadaEnviaNaoSeguro() {
        Activity entrada = abreEntradaSegura();
        // After one minute the system kills EntradaSeguraService and recreates it as its last
        // onStartCommand asked; the countdown must survive the restart.
        Hospedeiro.passa(Duration.ofMinutes(1));
        Hospedeiro.reiniciaServico(EntradaSeguraService.class);

        // Three more minutes pass the deadline even if it were counted from the restart, so a
        // NAOSEGURO entry is sent with the position set earlier.
        Hospedeiro.passa(Duration.ofMinutes(3));
        Hospedeiro.rodaServicos();

        assertEquals("Entrada segura finalizada com sucesso", toast());
        assertTrue(entrada.isFinishing());
        Map<String, Object> registro = (Map<String, Object>) ((List<Object>) PortalServer.conta("1001").get("entradasSeguras")).get(0);
        assertEquals("NAOSEGURO", registro.get("acao"));
        assertEquals(-20.49, (Double) ((Map<String, Object>) registro.get("posicao")).get("latitude"), 0);
    }

    @Test
    public void entradaSeguraEsgotadaDuranteMigracaoFechaComAviso() {
        Activity entrada = abreEntradaSegura();
        // With the portal reporting a migration, the timed-out send is refused and the screen
        // closes with the access-unavailable toast.
        PortalServer.estado.put("motivoMigracao", "Servidor em migração");

        Hospedeiro.passa(Duration.ofMinutes(3));
        Hospedeiro.rodaServicos();

        assertEquals("No momento, o seu acesso está indisponível", toast());
        assertTrue(entrada.isFinishing());
    }
}
