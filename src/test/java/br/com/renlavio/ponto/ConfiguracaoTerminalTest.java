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
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private TokenView validaToken(String token) throws Exception
    {
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, "");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, 0);
        TokenView tela = Robolectric.setupActivity(TokenView.class);
        ((EditText) tela.findViewById(R.id.TokenView_Token)).setText(token);
        tela.findViewById(R.id.TokenView_Validar).performClick();
        return tela;
    }

    @Test
    public void tokenValidoGravaClienteEImportaOsDados() throws Exception
    {
        TokenView tela = validaToken("TOKENDEMO1");
        TestSupport.espera(tela::isFinishing);

        assertEquals("TOKENDEMO1", FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN));
        assertEquals(1, (int) FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID));
        assertTrue(FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO));
        assertEquals(3, TestSupport.conta("cadastro_funcionario_ponto"));
    }

    @Test
    public void tokenInvalidoRecusadoSemGravarNada() throws Exception
    {
        TokenView tela = validaToken("ERRADO");
        TestSupport.espera(() -> ShadowDialog.getLatestDialog() != null);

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
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        assertEquals(1, TestSupport.conta("repn where _id = ? and descricao = ? and fk_empresa = ?", "2", "REP Portaria", "1"));
        assertEquals(2, (int) FuturaMobilePontoApplication.getRepn().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void empresaEscolhidaGravadaEAppPedeReinicio() throws Exception
    {
        BaseDados.getInstance().execSQL("insert into repn (_id, descricao, fk_empresa) values (?, ?, ?)", new Object[] { 1, "REP", 0 });
        FuturaMobilePontoApplication.getRepnRefresh();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // MainActivity's pull fills the companies and, last, this REP's row (company 1 on the server).
        TestSupport.espera(() -> TestSupport.conta("repn where fk_empresa = ?", "1") == 1);

        ConfigEmpresaActivity tela = Robolectric.setupActivity(ConfigEmpresaActivity.class);
        ListView lista = tela.findViewById(R.id.ConfigEmpresaActivity_Lista);
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        assertEquals(1, TestSupport.conta("repn where fk_empresa = ?", "2"));
        assertTrue(tela.isFinishing());

        shadowOf(main).receiveResult(new Intent(main, ConfigEmpresaActivity.class), shadowOf(tela).getResultCode(), null);
        assertEquals("O sistema será reiniciado!", mensagem());
    }

    @Test
    public void terminalImportadoRecusadoPelaLicenca()
    {
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(main.getString(R.string.limite_dispositivo_atingido), mensagem());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
