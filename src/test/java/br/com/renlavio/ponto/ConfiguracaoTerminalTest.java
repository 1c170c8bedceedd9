/*
 * Each test runs against a stub server started in setUp and stopped in tearDown. TokenView,
 * RegistroUpdater and MainActivity do their network work off the main thread. The tests therefore
 * poll with TestSupport.espera before reading preferences, row counts, the latest dialog or the
 * activities started through Robolectric shadows. The company test chains MainActivity,
 * ConfigEmpresaActivity and a later sync to check that the choice reaches the server and is not
 * asked for again.
 */
package br.com.renlavio.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Token.TokenView;
import br.com.renlavio.ponto.View.ActivityRepCadastro;
import br.com.renlavio.ponto.View.ConfigEmpresaActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorPontoStub;

/** First start of a terminal (MainActivity.VerificaRepn): token import, REP, company, licence check. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoTerminalTest
{
    private ServidorPontoStub servidor;

    @Before
    public void setUp() throws Exception
    {
        servidor = TestSupport.servidor();
    }

    @After
    public void tearDown()
    {
        servidor.parar();
    }

    private static String mensagem()
    {
        // Reads the latest dialog as an AlertDialog through its shadow, so it fails on any other
        // dialog type.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private TokenView validaToken(String token) throws Exception
    {
        // Resets the import keys so a later check sees only what this validation wrote.
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, "");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, 0);
        TokenView tela = Robolectric.setupActivity(TokenView.class);
        ((EditText) tela.findViewById(R.id.TokenView_Token)).setText(token);
        // The click only starts the thread, so callers must wait for its outcome.
        tela.findViewById(R.id.TokenView_Validar).performClick();
        return tela;
    }

    /** Drains the started screens; how many of them were the company choice. */
    private static int escolhasDeEmpresa()
    {
        int total = 0;
        Intent intent;
        // getNextStartedActivity hands each started intent once and returns null when none are
        // left, so the loop empties the queue.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
        {
            // String.valueOf keeps a null component from throwing; it simply does not match.
            total += String.valueOf(intent.getComponent()).contains(ConfigEmpresaActivity.class.getName()) ? 1 : 0;
        }
        return total;
    }

    @Test
    public void tokenValidoImportaOsDadosEReiniciaNaLicenca() throws Exception
    {
        validaToken("TOKENDEMO1");
        // The first dialog appears after the last load step, so the import keys and data are in
        // place by then.
        TestSupport.espera(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("TOKENDEMO1", FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN));
        // The stub answers this token with client 1 and three employees.
        assertEquals(1, (int) FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID));
        assertTrue(FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO));
        assertEquals(3, TestSupport.conta("cadastro_funcionario_ponto"));
        assertEquals("O sistema será reiniciado!", mensagem());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reinicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reinicio.getComponent().getClassName());
        assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, reinicio).create().get();
        // The new MainActivity rejects this device at the licence check, and confirming that
        // message closes it.
        assertEquals(main.getString(R.string.limite_dispositivo_atingido), mensagem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tokenInvalidoRecusadoSemGravarNada() throws Exception
    {
        TokenView tela = validaToken("ERRADO");
        TestSupport.espera(() -> ShadowDialog.getLatestDialog() != null);

        // A refused token shows an error dialog, keeps the screen open and leaves the reset import
        // keys as they were.
        assertFalse(tela.isFinishing());
        assertEquals("", FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN));
        assertEquals(0, (int) FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID));
        assertFalse(FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO));
    }

    @Test
    public void testarConexaoComServidorNoArEForaDoAr() throws Exception
    {
        TokenView tela = Robolectric.setupActivity(TokenView.class);
        TextView status = tela.findViewById(R.id.TokenView_Status);
        tela.findViewById(R.id.TokenView_TestarConexao).performClick();
        // The status text is polled because the result comes back from a thread, and with the stub
        // stopped the same button must report failure.
        TestSupport.espera(() -> status.getText().toString().equals(tela.getString(R.string.conexao_ok)));

        servidor.parar();
        tela.findViewById(R.id.TokenView_TestarConexao).performClick();
        TestSupport.espera(() -> status.getText().toString().equals(tela.getString(R.string.conexao_falhou)));
    }

    @Test
    public void repEscolhidoGravado() throws Exception
    {
        ActivityRepCadastro tela = Robolectric.setupActivity(ActivityRepCadastro.class);
        tela.findViewById(R.id.ActivityRepCadastro_Selecionar).performClick();
        TestSupport.espera(() -> ShadowDialog.getLatestDialog() != null);
        // Item 1 is the second REP from the server, stored with id 2, description REP Portaria and
        // company 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        assertEquals(1, TestSupport.conta("repn where _id = ? and descricao = ? and fk_empresa = ?", "2", "REP Portaria", "1"));
        // The application's cached repn now reports the new id.
        assertEquals(2, (int) FuturaMobilePontoApplication.getRepn().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void empresaEscolhidaGravadaEnviadaEAppPedeReinicio() throws Exception
    {
        // A REP row with company 0 is seeded and loaded into the application's repn before
        // MainActivity starts.
        BaseDados.getInstance().execSQL("insert into repn (_id, descricao, fk_empresa) values (?, ?, ?)", new Object[] { 1, "REP", 0 });
        FuturaMobilePontoApplication.getRepnRefresh();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // MainActivity's pull fills the companies and, last, this REP's row (company 1 on the server).
        TestSupport.espera(() -> TestSupport.conta("repn where fk_empresa = ?", "1") == 1);
        // While loading, MainActivity started the company screen at least once.
        assertTrue(escolhasDeEmpresa() > 0);

        ConfigEmpresaActivity tela = Robolectric.setupActivity(ConfigEmpresaActivity.class);
        ListView lista = tela.findViewById(R.id.ConfigEmpresaActivity_Lista);
        // Clicks the first company by name, whose id in the stub data is 2.
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        assertEquals(1, TestSupport.conta("repn where fk_empresa = ?", "2"));
        assertTrue(tela.isFinishing());

        // Handing MainActivity the result as if the company screen had returned brings up the
        // restart notice.
        shadowOf(main).receiveResult(new Intent(main, ConfigEmpresaActivity.class), shadowOf(tela).getResultCode(), null);
        assertEquals("O sistema será reiniciado!", mensagem());

        // The next sync sends the choice before it pulls this REP's row again.
        boolean[] fim = { false };
        RegistroUpdater updater = new RegistroUpdater(main);
        updater.setOnProgressUpdate((progress, max, message) -> fim[0] = progress >= max);
        updater.getAllData(false, true);
        // The callback flags the last progress step, so the wait ends when the sync finishes.
        TestSupport.espera(() -> fim[0]);
        assertEquals(1, TestSupport.conta("repn where fk_empresa = ?", "2"));
        // The local choice survives the pull, and the first repn row the stub received carries
        // company 2.
        assertEquals(2, servidor.recebidos("repn").get(0).get("fk_empresa").getAsInt());
        Robolectric.buildActivity(MainActivity.class).create();
        // A fresh MainActivity no longer opens the company screen.
        assertEquals(0, escolhasDeEmpresa());
    }
}
