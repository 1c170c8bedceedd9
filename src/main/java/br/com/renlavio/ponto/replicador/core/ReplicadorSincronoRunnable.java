/*
 * run treats its ControleReplicacao as a ControleReplicacaoEnvioRegistro and opens one server
 * proxy. For each id in its registros it reads which table row the change entry points to and
 * sends that row as JSON. It deletes the change entry only when the row was sent or no longer
 * exists. A ReplicadorLogEnvio per entry goes into the result list, which is attached to the envio
 * before any work. The listener gets onStartEvent, then onSucess or onError, and the finish
 * callback runs after either.
 */
package br.com.renlavio.ponto.replicador.core;

import android.database.Cursor;

import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.DSRESTConnection;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Envia ao servidor as linhas apontadas pelos ids da tabela change e apaga as linhas de change enviadas.
 */
public class ReplicadorSincronoRunnable implements Runnable
{
    public enum OperacaoTipo
    {
        ENVIAR
    }

    public interface ReplicacaoFinalizada
    {
        void onFinalizada();
    }

    private final ControleReplicacao mPEnvio;
    private final ReplicadorSincronoDialogPadrao.IOnActivityStatus mStatus;

    public ReplicadorSincronoRunnable(ControleReplicacao pEnvio, ReplicadorSincronoDialogPadrao.IOnActivityStatus status)
    {
        mPEnvio = pEnvio;
        mStatus = status;
    }

    public static DSProxyPonto.TfOtr_ServerMethodsPonto conecta(ReplicadorConfig config)
    {
        DSRESTConnection conexao = new DSRESTConnection();
        // Only the first data-center address is used, and an empty list throws, which inside run
        // ends in onError.
        conexao.setHost(config.IPDataCenterList.get(0));
        conexao.setPort(config.PortaDataCenter);
        // Port 443 picks https; any other port, such as 8080, uses plain http.
        conexao.setProtocol(config.PortaDataCenter == 443 ? "https" : "http");
        conexao.setUserName(config.Usuario);
        conexao.setPassword(config.Senha);
        conexao.setConnectionTimeout(30000);
        return new DSProxyPonto.TfOtr_ServerMethodsPonto(conexao);
    }

    @Override
    public void run()
    {
        ControleReplicacaoEnvioRegistro envio = (ControleReplicacaoEnvioRegistro) mPEnvio;
        ArrayList<ReplicadorLogEnvio> resultado = new ArrayList<>();
        envio.setResultado(resultado);
        mStatus.onStartEvent();
        try
        {
            DSProxyPonto.TfOtr_ServerMethodsPonto metodos = conecta(envio.getConfig());
            for (Integer id : envio.getRegistros())
            {
                // Read without moveToFirst, so the code relies on select returning a cursor
                // already on its row, or null when none matches.
                Cursor change = envio.Bd.select("select table_name, pk_value from change where _id = ?", new String[] { String.valueOf(id) });
                if (change == null)
                {
                    continue; // já enviado (id repetido em Registros)
                }
                ReplicadorLogEnvio log = new ReplicadorLogEnvio();
                log.Tabela = change.getString(0);
                log.Id = change.getInt(1);
                change.close();
                resultado.add(log);

                Cursor linha = envio.Bd.select("select * from " + log.Tabela + " where _id = ?", new String[] { String.valueOf(log.Id) });
                // A missing row counts as sent without a server call, so its change entry is
                // dropped too.
                log.Sucesso = linha == null || metodos.EnviaRegistro(log.Tabela, new TJSONObject(registro(linha)));
                if (log.Sucesso)
                {
                    envio.Bd.delete("change", "_id = ?", new String[] { String.valueOf(id) });
                }
            }
            // Stored whenever the loop ends without an exception, even if some sends returned
            // false and their entries stay queued.
            FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_ULTIMA_REPLICACAO, String.valueOf(FuncoesUteis.getCurrentDate().getTime()));
            mStatus.onSucess();
        }
        catch (Exception e)
        {
            String erro = FuncoesUteis.getExceptionMessage(e);
            // The error text goes to the last entry only when that entry is not marked sent, so a
            // failure after a successful entry leaves every entry without a message.
            if (!resultado.isEmpty() && !resultado.get(resultado.size() - 1).Sucesso)
            {
                resultado.get(resultado.size() - 1).Mensagem = erro;
            }
            mStatus.onError(erro);
        }
        if (mPEnvio.getOnFinalizada() != null)
        {
            mPEnvio.getOnFinalizada().onFinalizada();
        }
    }

    private static JSONObject registro(Cursor linha) throws Exception
    {
        try
        {
            return RepnBatidaDB.registro(linha);
        }
        finally
        {
            linha.close();
        }
    }
}
