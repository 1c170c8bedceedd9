package br.com.renlavio.ponto;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import java.util.function.BooleanSupplier;

import servidor.ServidorPontoStub;

/** Shared test setup: the server stand-in on a free port with the app's preferences pointing at it, rows, waiting. */
public final class TestSupport
{
    /** Starts the server stand-in (seed.json) and saves dev address, token and client id as the import does. */
    public static ServidorPontoStub servidor() throws Exception
    {
        ServidorPontoStub servidor = ServidorPontoStub.iniciar(0, null);
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, true);
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, "127.0.0.1");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, servidor.getPorta());
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, "TOKENDEMO1");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, 1);
        return servidor;
    }

    /** Saves this terminal's REP (company 1) and refreshes the app's cached one. */
    public static void repn(int id)
    {
        BaseDados.getInstance().execSQL("insert or replace into repn (_id, descricao, fk_empresa, fk_end_prestacao_servico, "
                + "mobile_batida_recon_facial, mobile_efeito_sonoro, mobile_captura_gps, mobile_tempo_contador, mobile_modo_verificacao) "
                + "values (?, 'REP', 1, 1, 0, 0, 0, 3, 1)", new Object[] { id });
        FuturaMobilePontoApplication.getRepnRefresh();
    }

    /** A punch of employee 2 on REP 1, saved with log = 1 as the confirmation screen does. */
    public static long batida()
    {
        ContentValues cv = new ContentValues();
        cv.put("fk_repn", 1);
        cv.put("fk_funcionario", 2);
        cv.put("fk_empresa", 1);
        cv.put("data_hora", 1700000000000L);
        cv.put("log", 1);
        return RepnBatidaDB.getInstance().insereBatida(cv);
    }

    public static int conta(String tabela)
    {
        Cursor cursor = BaseDados.getInstance().select("select count(*) from " + tabela, new String[0]);
        int total = cursor.getInt(0);
        cursor.close();
        return total;
    }

    /** Runs main-looper work until the condition holds (background threads post there); fails after 10 s. */
    public static void espera(BooleanSupplier condicao) throws InterruptedException
    {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean())
        {
            if (System.currentTimeMillis() > limite)
            {
                throw new AssertionError("timeout");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
