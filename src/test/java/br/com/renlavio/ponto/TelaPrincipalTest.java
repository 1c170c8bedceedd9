/*
 * Tests MainActivity's jobs other than punching, each on a fresh activity built by Robolectric.
 * Battery broadcasts set the window brightness, and formatarVersao parses version parts.
 * Permission requests are read from the shadow activity. Private fields are read by reflection to
 * check the face manager and the periodic refresh callback. The last test compares CameraActivity
 * with and without the dev-environment preference.
 */
package br.com.renlavio.ponto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Camera2.CameraActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's own jobs besides punching: heat and brightness, version, notification and camera permissions, periodic sync, dev banner. */
@RunWith(RobolectricTestRunner.class)
public class TelaPrincipalTest
{
    /**
     * Sends a battery-changed broadcast with the temperature in tenths of a degree Celsius, idles
     * the looper so the receiver runs, and returns the brightness it set, on the window's 0-to-1
     * scale.
     */
    private static float brilhoApos(MainActivity activity, int decimosDeGrau)
    {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, decimosDeGrau));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void faixasDeTemperaturaAjustamOBrilho()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 52.0 °C gives 40/255, both 47.0 and 42.0 give 128/255, and 30.0 gives 180/255; the 0.001
        // tolerance absorbs float rounding.
        assertEquals(40 / 255f, brilhoApos(activity, 520), 0.001);
        assertEquals(128 / 255f, brilhoApos(activity, 470), 0.001);
        assertEquals(128 / 255f, brilhoApos(activity, 420), 0.001);
        assertEquals(180 / 255f, brilhoApos(activity, 300), 0.001);
    }

    @Test
    public void formatarVersaoMantemPartesSemZerosAEsquerda()
    {
        // Built without setup, since formatarVersao needs no lifecycle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals("2026.4.6", activity.formatarVersao("2026.04.06.99999999999", 3));
        // Each part is parsed as an integer, so "02" becomes 2; a count of 3 with only two parts
        // keeps both.
        assertEquals("1.2", activity.formatarVersao("1.02", 3));
        try
        {
            // A part that is not a number must throw NumberFormatException.
            activity.formatarVersao("2026.x.06", 3);
            fail();
        }
        catch (NumberFormatException esperado)
        {
        }
    }

    @Test
    public void inicioSemPermissaoDeNotificacaoPedePermissao()
    {
        FuturaMobilePontoApplication.getRepnRefresh(); // a new terminal: no REP (none with face punch) cached by an earlier test
        // Only create runs, so the request made at creation is the last one recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Reads a private MainActivity field by name; a renamed field throws NoSuchFieldException.
     */
    private static Object campo(MainActivity activity, String nome) throws Exception
    {
        java.lang.reflect.Field campo = MainActivity.class.getDeclaredField(nome);
        campo.setAccessible(true);
        return campo.get(activity);
    }

    @Test
    public void cameraConcedidaDepoisDoInicioIniciaOReconhecimento() throws Exception
    {
        TestSupport.reconhecimentoFacial();
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controle.get();
        // Runs one second of main-looper time before the pause that the permission screen causes.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        // The permission screen pauses the activity; the user grants after the 1-second flag reset.
        controle.pause().resume();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, pedido.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand after the grant; faceDetectionManager must exist
        // afterwards.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(campo(activity, "faceDetectionManager"));
    }

    @Test
    public void destruidaNaoBuscaMaisOsRegistros() throws Exception
    {
        TestSupport.repn(1);
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        Handler handler = (Handler) campo(controle.get(), "restartHandler");
        Runnable atualiza = (Runnable) campo(controle.get(), "atualizaRegistros");
        // After setup, atualizaRegistros must be queued on restartHandler; destroy must remove it
        // so a destroyed activity schedules no more refreshes.
        assertTrue(handler.hasCallbacks(atualiza));
        controle.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(atualiza));
    }

    @Test
    public void bannerSoNoAmbienteDeDesenvolvimento()
    {
        // Created before the dev preference is set, so only the second activity sees it.
        CameraActivity producao = Robolectric.buildActivity(CameraActivity.class).create().get();
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, true);
        CameraActivity dev = Robolectric.buildActivity(CameraActivity.class).create().get();
        String texto = dev.getString(R.string.ambiente_desenvolvimento);
        ArrayList<View> achados = new ArrayList<>();
        producao.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(achados.isEmpty());
        // The same list is reused; it was empty after the first search, so any entry comes from
        // the dev screen.
        dev.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(achados.isEmpty());
    }
}
