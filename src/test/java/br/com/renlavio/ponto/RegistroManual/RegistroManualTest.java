/*
 * Tests punching by employee code on MainActivity's manual screen. setUp saves REP 1, address 1
 * and three employees covering the authorized, other-company and not-mobile cases, then starts the
 * activity. Each test types a code and presses register, then reads the outcome from the next
 * intent for a given screen, the latest alert dialog's message, or repn_batida rows. The full path
 * runs through the code check, the CameraActivity result, ConfirmacaoBatidaActivity and its
 * confirm button. The menu modes are checked through BaseActivityPonto's static methods.
 */
package br.com.renlavio.ponto.RegistroManual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Camera2.CameraActivity;
import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.TestSupport;
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity;
import br.com.renlavio.ponto.View.EnviarRegistrosPendentesActivity;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.Formatadores;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Batida pelo código na tela principal: foto, confirmação, recusas e os modos do menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistroManualTest
{
    private MainActivity main;

    @Before
    public void setUp()
    {
        TestSupport.repn(1);
        BaseDados db = BaseDados.getInstance();
        // Address 1 matches the fk_end_prestacao_servico that repn saves for the REP; the saved
        // punch is later expected to carry it.
        db.execSQL("insert into cadastro_ponto_endereco (_id, fk_cadastro, tipo_endereco, endereco_completo) values (?, ?, ?, ?)", new Object[] { 1, 1, 0, "Rua A" });
        // 10: autorizado; 11: outra empresa; 12: não usa o ponto mobile
        for (int[] f : new int[][] { { 10, 1, 1 }, { 11, 2, 1 }, { 12, 1, 0 } })
        {
            db.execSQL("insert into cadastro_funcionario_ponto (_id, razao_social, fk_empresa, utiliza_ponto_mobile) values (?, ?, ?, ?)",
                    new Object[] { f[0], "FUNC " + f[0], f[1], f[2] });
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during start before any code is typed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the code, clicks register and idles the main looper so the click's posted work and any
     * dialog are done before the assertions.
     */
    private void digita(String codigo)
    {
        ((EditText) main.findViewById(R.id.RegistroManual_edtCodigo)).setText(codigo);
        main.findViewById(R.id.RegistroManual_btnRegistrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of this class the main activity started, or null. */
    private Intent iniciada(Class<?> classe)
    {
        Intent intent;
        // Consumes started intents in order until one targets the class; skipped intents are gone,
        // so a later call cannot find them.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(classe.getName()))
            {
                return intent;
            }
        }
        return null;
    }

    private static String mensagem()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void batidaPorCodigoGravaBatidaPendenteDeEnvio() throws Exception
    {
        digita("10");
        // Code 10 passes every check and must open CameraActivity for the photo.
        Intent camera = iniciada(CameraActivity.class);
        File foto = new File(main.getCacheDir(), "foto.jpg");
        try (FileOutputStream saida = new FileOutputStream(foto))
        {
            // A 16x16 JPEG in the cache directory serves as the photo; the same bytes must come
            // back as the saved blob.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, saida);
        }
        // Returns the camera result with the photo path and batida_funcionario_ponto_execute set
        // to false; the activity then starts the confirmation screen, which is built here from its
        // intent.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra(CameraActivity.FILE_ABSOLUTE_PATH, foto.getAbsolutePath()).putExtra("batida_funcionario_ponto_execute", false));

        ConfirmacaoBatidaActivity tela = Robolectric.buildActivity(ConfirmacaoBatidaActivity.class, iniciada(ConfirmacaoBatidaActivity.class)).setup().get();
        assertEquals("FUNC 10", ((TextView) tela.findViewById(R.id.ConfirmacaoBatida_tvFuncionario)).getText().toString());
        // Nothing is saved before the punch is confirmed.
        assertEquals(0, TestSupport.conta("repn_batida"));
        tela.findViewById(R.id.ConfirmacaoBatida_btnConfirmar).performClick();
        // Two seconds of looper time let the save and the finish run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());

        assertEquals(1, TestSupport.conta("repn_batida"));
        // The join on change keeps only punches that have a change row for repn_batida, so this
        // row shows the punch was queued for sending.
        Cursor c = BaseDados.getInstance().select("select b.fk_repn, b.fk_funcionario, b.fk_empresa, b.fk_end_prestacao_servico, b.imagem "
                + "from repn_batida b join change c on c.table_name = ? and c.pk_value = b._id", new String[] { "repn_batida" });
        // Expected values: REP 1, employee 10, company 1 and address 1.
        assertEquals("1 10 1 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        assertArrayEquals(Files.readAllBytes(foto.toPath()), c.getBlob(4));
        c.close();
    }

    @Test
    public void codigosRecusadosNaoAbremACamera()
    {
        // Each pair is a typed code and the message it must show: an empty code, unknown 99, 11 of
        // company 2, and 12 without mobile punch.
        Object[][] casos = { { "", R.string.informe_codigo_funcionario }, { "99", R.string.funcionario_nao_encontrado },
                { "11", R.string.funcionario_nao_pertence_a_empresa }, { "12", R.string.funcionario_nao_autorizado } };
        for (Object[] caso : casos)
        {
            digita((String) caso[0]);
            assertEquals(main.getString((Integer) caso[1]), mensagem());
        }
        // None of the four refusals may have started the camera.
        assertNull(iniciada(CameraActivity.class));
    }

    @Test
    public void modoComprovanteMostraAUltimaBatida()
    {
        // Two punches for employee 10; the later data_hora is inserted first, so the receipt must
        // choose by time, not by insert order.
        BaseDados.getInstance().execSQL("insert into repn_batida (fk_repn, fk_funcionario, data_hora) values (?, ?, ?), (?, ?, ?)",
                new Object[] { 1, 10, 1700003600000L, 1, 10, 1700000000000L });
        shadowOf(main).clickMenuItem(R.id.menu_modo_comprovante);
        assertTrue(BaseActivityPonto.isModoComprovante());
        // In receipt mode the code shows the name and the last punch time in a dialog; the mode
        // turns off after one use and no camera opens.
        digita("10");
        assertEquals("FUNC 10\n" + main.getString(R.string.comprovante_ultima_batida,
                Formatadores.getInstance().formataDataHora(new Date(1700003600000L))), mensagem());
        assertFalse(BaseActivityPonto.isModoComprovante());
        assertNull(iniciada(CameraActivity.class));
    }

    @Test
    public void modoAdminAbreRegistrosPendentes()
    {
        // Admin mode opens the pending-records screen; returning RESULT_CANCELED with null data
        // must clear the mode.
        shadowOf(main).clickMenuItem(R.id.menu_modo_admin);
        Intent admin = iniciada(EnviarRegistrosPendentesActivity.class);
        assertTrue(BaseActivityPonto.isModoAdmin());
        shadowOf(main).receiveResult(admin, Activity.RESULT_CANCELED, null);
        assertFalse(BaseActivityPonto.isModoAdmin());
    }

    @Test
    public void semCameraAFotoInformaOErro()
    {
        // With no camera registered in Robolectric, capture must show camera_indisponivel and
        // leave the activity open.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        camera.findViewById(R.id.CameraPhotoFragment_btnCapturar).performClick();
        assertEquals(camera.getString(R.string.camera_indisponivel), mensagem());
        assertFalse(camera.isFinishing());
    }
}
