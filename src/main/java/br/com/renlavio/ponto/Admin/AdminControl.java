package br.com.renlavio.ponto.Admin;

import android.database.Cursor;
import android.text.TextUtils;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import java.util.Date;

/**
 * Dados da tela de administração: o REP, os registros aguardando envio e a data do último envio.
 */
public class AdminControl
{
    public Repn getRepn()
    {
        return FuturaMobilePontoApplication.getRepn();
    }

    public Integer getRegistrosPendentes()
    {
        Cursor cursor = BaseDados.getInstance().select("select count(*) from change", new String[0]);
        try
        {
            return cursor.getInt(0);
        }
        finally
        {
            cursor.close();
        }
    }

    /** null quando nunca houve envio. */
    public Date getUltimaReplicacao()
    {
        String millis = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_ULTIMA_REPLICACAO);
        return TextUtils.isEmpty(millis) ? null : new Date(Long.parseLong(millis));
    }
}
