/*
 * Runs the server sync on a background thread. getAllData first pushes the local change rows
 * through ControleReplicacaoEnvioRegistro. Only if no error is reported does it pull each table in
 * TABELAS into the local database, one transaction per table. getRep lists the client's REPs in a
 * dialog and stores the chosen one. The network and database work runs off the main thread, while
 * progress, dialogs, errors and callbacks are posted to the main looper through mHandler.
 */
package br.com.renlavio.ponto.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.replicador.core.ControleReplicacao;
import br.com.renlavio.ponto.replicador.core.ControleReplicacaoEnvioRegistro;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoDialogPadrao;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sincronização com o servidor numa thread: envia os registros pendentes e depois recebe os cadastros.
 */
public class RegistroUpdater
{
    /**
     * Called on the main thread. progress runs from 1 up to max, and the last call always has
     * progress equal to max.
     */
    public interface OnProgressUpdate
    {
        void onProgress(int progress, int max, String message);
    }

    /**
     * Called on the main thread, after the chosen row has already been written to repn.
     */
    public interface OnRepSelecionado
    {
        void onSelecionado(TJSONObject repn);
    }

    /** Tabelas recebidas do servidor; de repn só a linha do REP deste terminal. */
    private static final String[] TABELAS = { "cadastro_ponto_empresa", "cadastro_ponto_endereco",
            "cadastro_funcionario_ponto", "cadastro_func_recon_facial", "repn" };

    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread, even though
     * the work itself runs on worker threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    /**
     * This one flag controls both the dialogs from mostraErro and the send step's own error
     * display, which gets it through setShowError.
     */
    private final boolean mMostrarErro;
    private OnProgressUpdate mOnProgressUpdate;

    public RegistroUpdater(Activity activity)
    {
        this(activity, true);
    }

    public RegistroUpdater(Activity activity, boolean mostrarErro)
    {
        mActivity = activity;
        mMostrarErro = mostrarErro;
    }

    public void setOnProgressUpdate(OnProgressUpdate onProgressUpdate)
    {
        mOnProgressUpdate = onProgressUpdate;
    }

    public void getAllData()
    {
        getAllData(false, false);
    }

    /**
     * cargaTotal: cada tabela recebida é esvaziada antes de ser preenchida de novo.
     * notificaProgresso: avisa o progresso na thread principal até progress == max, também quando falha.
     */
    public void getAllData(boolean cargaTotal, boolean notificaProgresso)
    {
        new Thread(() -> {
            // The lock is on the class, not the instance. Two getAllData calls, even from
            // different updaters, therefore run one after the other; getRep takes no lock.
            synchronized (RegistroUpdater.class)
            {
                // One step for sending, one per table, one for the end: with five tables, max = 7.
                int max = TABELAS.length + 2;
                String mensagem = "Sincronização concluída";
                try
                {
                    progresso(notificaProgresso, 1, max, "Enviando registros pendentes...");
                    // Tables are received only after a successful send, so local edits reach the
                    // server before received rows replace them. When the send fails, nothing is
                    // fetched.
                    if (enviaPendentes())
                    {
                        recebeTabelas(cargaTotal, notificaProgresso, max);
                    }
                    else
                    {
                        mensagem = "Falha ao enviar os registros pendentes";
                    }
                }
                catch (Exception e)
                {
                    Log.e("RegistroUpdater", "getAllData", e);
                    mensagem = FuncoesUteis.getExceptionMessage(e);
                    mostraErro(mensagem);
                }
                progresso(notificaProgresso, max, max, mensagem);
            }
        }).start();
    }

    /** Envia as linhas de change; false quando o envio falhou (o erro é mostrado pelo envio). */
    private boolean enviaPendentes()
    {
        // A one-element array so the anonymous listener can write the result.
        final boolean[] sucesso = { true };
        ReplicadorSincronoDialogPadrao.IOnActivityStatus ouvinte = new ReplicadorSincronoDialogPadrao.IOnActivityStatus()
        {
            @Override
            public void onError(String erro)
            {
                sucesso[0] = false;
            }

            @Override
            public void onSucess()
            {
            }

            @Override
            public void onStartEvent()
            {
            }
        };
        // The listener goes on the shared ControleReplicacao instance. The finally block removes
        // it even if execute throws, so it never outlives this call.
        ControleReplicacao.getInstance().addListener(ouvinte);
        try
        {
            ControleReplicacaoEnvioRegistro envio = new ControleReplicacaoEnvioRegistro();
            envio.setShowError(mMostrarErro);
            envio.BuscaRegistros();
            envio.execute();
        }
        finally
        {
            ControleReplicacao.getInstance().removeListener(ouvinte);
        }
        // Only errors reported before execute returns change the result. With nothing pending and
        // no error, the result is true.
        return sucesso[0];
    }

    private void recebeTabelas(boolean cargaTotal, boolean notificaProgresso, int max) throws Exception
    {
        DSProxyPonto.TfOtr_ServerMethodsPonto metodos = conecta();
        int clienteId = FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID);
        String repnId = String.valueOf(FuturaMobilePontoApplication.getRepn().getId());
        BaseDados bd = BaseDados.getInstance();
        for (int i = 0; i < TABELAS.length; i++)
        {
            // The first table (index 0) reports progress 2 and repn (index 4) reports 6, leaving 7
            // for the final message.
            progresso(notificaProgresso, i + 2, max, "Recebendo " + TABELAS[i] + "...");
            TJSONArray linhas = metodos.GetTabela(TABELAS[i], clienteId);
            // Each table commits on its own, so a failure on one table does not undo tables
            // already received.
            bd.StartTransaction();
            try
            {
                if (cargaTotal)
                {
                    // Deleting with a null where clause empties the table. Without cargaTotal,
                    // local rows missing from the server's answer are kept.
                    bd.delete(TABELAS[i], null, null);
                }
                for (int j = 0; j < linhas.size(); j++)
                {
                    TJSONObject linha = linhas.getJSONObject(j);
                    // Example: if the current REP has id 12, only the repn row whose _id equals
                    // "12" is written; every other table takes all rows.
                    if (!TABELAS[i].equals("repn") || repnId.equals(linha.get("_id")))
                    {
                        // CONFLICT_REPLACE overwrites a local row with the same key instead of
                        // failing on the duplicate.
                        bd.getDatabase().insertWithOnConflict(TABELAS[i], null, valores(linha), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                bd.CommitTransaction();
            }
            catch (Exception e)
            {
                // After the rollback the exception goes up to getAllData, which logs and shows it.
                // The remaining tables are not received and the cached REP is not refreshed.
                bd.RollbackTransaction();
                throw e;
            }
        }
        // Reached only when every table succeeds. It reloads the cached REP so it reflects the
        // repn row just received.
        FuturaMobilePontoApplication.getRepnRefresh();
    }

    /** Colunas da linha recebida; log fica no padrão 0, assim a gravação não gera linha em change. */
    private static ContentValues valores(TJSONObject linha)
    {
        ContentValues cv = new ContentValues();
        for (Iterator<String> it = linha.asJSONObject().keys(); it.hasNext(); )
        {
            String coluna = it.next();
            cv.put(coluna, linha.get(coluna));
        }
        cv.remove("log");
        return cv;
    }

    /**
     * Lista os REPs do cliente para a escolha de um; o escolhido passa a ser o único registro da tabela
     * repn (log 0: vindo do servidor, não volta a ser enviado) e vai ao onRepSelecionado na thread principal.
     */
    public void getRep(OnRepSelecionado onRepSelecionado)
    {
        new Thread(() -> {
            try
            {
                TJSONArray reps = conecta().GetReps(FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID));
                List<TJSONObject> lista = new ArrayList<>();
                // descricoes is filled in the same order as lista, so the index the dialog reports
                // selects the matching REP object.
                String[] descricoes = new String[reps.size()];
                for (int i = 0; i < reps.size(); i++)
                {
                    lista.add(reps.getJSONObject(i));
                    descricoes[i] = lista.get(i).get("descricao");
                }
                // The dialog must be built on the main thread, so it is posted. A checked index of
                // -1 means no item starts selected, and an empty list shows a dialog with no
                // choices.
                mHandler.post(() -> new AlertDialog.Builder(mActivity)
                        .setTitle("Selecione o REP")
                        .setSingleChoiceItems(descricoes, -1, (dialog, item) -> {
                            dialog.dismiss();
                            // The REP is saved and the cache refreshed before the callback, so the
                            // callback already sees the new REP.
                            salvaRep(lista.get(item));
                            onRepSelecionado.onSelecionado(lista.get(item));
                        })
                        .show());
            }
            catch (Exception e)
            {
                Log.e("RegistroUpdater", "getRep", e);
                mostraErro(FuncoesUteis.getExceptionMessage(e));
            }
        }).start();
    }

    private static void salvaRep(TJSONObject repn)
    {
        BaseDados.getInstance().delete("repn", null, null);
        BaseDados.getInstance().insert("repn", valores(repn));
        FuturaMobilePontoApplication.getRepnRefresh();
    }

    private DSProxyPonto.TfOtr_ServerMethodsPonto conecta()
    {
        // The cast requires the running application to be FuturaMobilePontoApplication.
        return ReplicadorSincronoRunnable.conecta(((FuturaMobilePontoApplication) MobileApp.getInstance()).getConfig());
    }

    private void progresso(boolean notificaProgresso, int progress, int max, String message)
    {
        // Does nothing when progress was not requested or no listener is set.
        if (notificaProgresso && mOnProgressUpdate != null)
        {
            mHandler.post(() -> mOnProgressUpdate.onProgress(progress, max, message));
        }
    }

    private void mostraErro(String erro)
    {
        if (mMostrarErro)
        {
            mHandler.post(() -> MensagemView.show(mActivity, erro, MensagemView.MensageTipo.ERRO));
        }
    }
}
