/*
 * Robolectric tests of the pending-punch screen and the send behind it, run against a stub server
 * that each test starts and tearDown stops. A REP is set up before each test. One test sends
 * online and then takes the server's data, and another sends with the server down. Three tests
 * cover exporting pending punches as a Base64 JSON file under Downloads. Local state is checked by
 * counting rows with TestSupport.conta and by reading the stored last-send time.
 */
package br.com.renlavio.ponto.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.TestSupport;
import br.com.renlavio.ponto.View.EnviarRegistrosPendentesActivity;
import br.com.renlavio.ponto.replicador.core.ControleReplicacao;
import br.com.renlavio.ponto.replicador.core.ControleReplicacaoEnvioRegistro;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoDialogPadrao;

import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import servidor.ServidorPontoStub;

@RunWith(RobolectricTestRunner.class)
public class SincronizacaoTest
{
    private ServidorPontoStub servidor;
    private EnviarRegistrosPendentesActivity tela;

    @Before
    public void setUp() throws Exception
    {
        servidor = TestSupport.servidor();
        TestSupport.repn(1);
    }

    @After
    public void tearDown()
    {
        servidor.parar();
    }

    /**
     * Each call builds a new activity, keeps it in tela for later checks, clicks the button and
     * drains the main looper so posted work runs.
     */
    private void clica(int id)
    {
        tela = Robolectric.buildActivity(EnviarRegistrosPendentesActivity.class).setup().get();
        tela.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String mensagem()
    {
        // Reads the text of the latest dialog's message view, whatever dialog type it is.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void enviarOnlineEnviaABatidaERecebeOsCadastros() throws Exception
    {
        TestSupport.batida();
        // One punch leaves one entry in change, the queue the sender drains.
        assertEquals(1, TestSupport.conta("change"));

        clica(R.id.EnviaRegistrosPendentesActivity_EnviarOnline);
        // The send has ended once the latest dialog is no longer the progress dialog.
        TestSupport.espera(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals(1, servidor.recebidos("repn_batida").size());
        assertEquals(0, TestSupport.conta("change"));
        // After sending, the stub's employees are loaded into the local table.
        assertEquals(3, TestSupport.conta("cadastro_funcionario_ponto"));
        assertNotNull(new AdminControl().getUltimaReplicacao());

        // the other REP picked becomes this terminal's REP
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carga Total concluida sistema vai reiniciar", mensagem());
        // The REP table is left with a single row, now the chosen REP.
        assertEquals(1, TestSupport.conta("repn"));
        assertEquals(1, TestSupport.conta("repn where _id = ? and descricao = ?", "2", "REP Portaria"));
    }

    @Test
    public void servidorForaDoArAvisaErroEMantemOsRegistros()
    {
        servidor.parar();
        TestSupport.batida();
        String[] erro = { null };
        ReplicadorSincronoDialogPadrao.IOnActivityStatus ouvinte = new ReplicadorSincronoDialogPadrao.IOnActivityStatus()
        {
            public void onError(String e) { erro[0] = e; }
            public void onSucess() { }
            public void onStartEvent() { }
        };
        // The listener is registered on the shared ControleReplicacao and removed afterwards, so
        // it does not reach other tests.
        ControleReplicacao.getInstance().addListener(ouvinte);
        ControleReplicacaoEnvioRegistro envio = new ControleReplicacaoEnvioRegistro();
        envio.BuscaRegistros();
        // Without an activity the send runs on this thread, so the assertions need no waiting.
        envio.execute();
        ControleReplicacao.getInstance().removeListener(ouvinte);

        assertNotNull(erro[0]);
        assertEquals(1, TestSupport.conta("change"));
        // A failed send leaves the change entry queued and stores no last-send time.
        assertNull(new AdminControl().getUltimaReplicacao());
    }

    private static File arquivo()
    {
        // as on a device, Downloads lies under external storage (the FileProvider's external-path root)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Slashes in the formatted date become dashes, so the date stays one file name instead of
        // splitting into folders.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "futura_ponto_batidas/"
                + Formatadores.getInstance().formataData(FuncoesUteis.getCurrentDate()).replace("/", "-") + "_batidas.txt");
    }

    @Test
    public void exportaAsBatidasPendentesEmArquivoBase64() throws Exception
    {
        long primeira = TestSupport.batida(), segunda = TestSupport.batida();
        File arquivo = arquivo();
        clica(R.id.EnviaRegistrosPendentesActivity_CompartilharArquivo);

        // The file holds Base64 text that decodes to a UTF-8 JSON array, with one object per
        // pending punch in insertion order.
        JSONArray batidas = new JSONArray(new String(Base64.getDecoder().decode(Files.readAllBytes(arquivo.toPath())), "UTF-8"));
        assertEquals(2, batidas.length());
        assertEquals(primeira, batidas.getJSONObject(0).getLong("_id"));
        assertEquals(segunda, batidas.getJSONObject(1).getLong("_id"));
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(tela).getNextStartedActivity().getAction());
    }

    @Test
    public void pastaDeExportacaoVaziaRecebeOArquivo()
    {
        TestSupport.batida();
        File arquivo = arquivo();
        // An already existing, empty folder must not stop the file from being written.
        arquivo.getParentFile().mkdirs();
        clica(R.id.EnviaRegistrosPendentesActivity_CompartilharArquivo);
        assertTrue(arquivo.exists());
    }

    @Test
    public void batidaJaEnviadaNaoEExportada()
    {
        TestSupport.batida();
        ControleReplicacaoEnvioRegistro envio = new ControleReplicacaoEnvioRegistro();
        envio.BuscaRegistros();
        envio.execute();
        assertEquals(0, TestSupport.conta("change"));

        File arquivo = arquivo();
        clica(R.id.EnviaRegistrosPendentesActivity_CompartilharArquivo);
        // With the change queue empty, the screen shows a message and writes no file.
        assertEquals(tela.getString(R.string.nao_ha_batidas_para_exportar), mensagem());
        assertFalse(arquivo.exists());
    }
}
