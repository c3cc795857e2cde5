package br.com.tallevel.somaseg;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher (LoginActivity) as a fresh install under
 * Robolectric, follows it to the screen it routes to and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirApp {
    @Test
    public void abre() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Activity tela = Hospedeiro.abreProxima();
        System.out.println("\n=== " + tela.getClass().getSimpleName() + " — " + tela.getTitle() + " ===\n"
                + Hospedeiro.textos(tela.getWindow().getDecorView()));
    }
}
