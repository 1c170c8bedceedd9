/*
 * Prepares an outgoing replication run: the constructor sets the progress message and the ENVIAR
 * operation type. getConfig reads the configuration from the application object rather than from
 * the inherited field. The Busca methods query the local database and append _id values to
 * Registros, which callers read through getRegistros. A list of ReplicadorLogEnvio results can be
 * stored and read back through setResultado and getResultado.
 */
package br.com.renlavio.ponto.replicador.core;

import android.database.Cursor;
import android.util.Log;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;

import futura.android.application.br.MobileApp;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;

import java.util.ArrayList;

public class ControleReplicacaoEnvioRegistro extends ControleReplicacao {

    /**
     * Ids collected by the Busca methods. Each call appends without clearing and keeps duplicates,
     * so use clearRegistros to start a new set.
     */
    protected ArrayList<Integer> Registros = new ArrayList<>();
    protected ArrayList<Integer> RegistrosRecalculo = new ArrayList<>();

    protected ArrayList<ReplicadorLogEnvio> Resultado = null;

    public ControleReplicacaoEnvioRegistro() {
        super();
        setMensagem("Enviando Registros");
        setTipo(ReplicadorSincronoRunnable.OperacaoTipo.ENVIAR);
    }

    @Override
    public ReplicadorConfig getConfig() {
        // Overrides the base getter, so a config passed to setConfig is not used by this class.
        // The log line in execute reads this application config.
        return ((FuturaMobilePontoApplication) MobileApp.getInstance()).getConfig();
    }

    public ArrayList<Integer> getRegistros() {
        return Registros;
    }

    public void setResultado(ArrayList<ReplicadorLogEnvio> resultado) {
        Resultado = resultado;
    }

    public ArrayList<ReplicadorLogEnvio> getResultado() {
        return Resultado;
    }

    public void BuscaREPN ( int _id ){
        // Ordering by _id descending with limit 1 adds only the newest change row for this repn
        // key. For example, change rows 5 and 9 for the same key add just 9.
        String sql = "select _id from change where table_name = ? and pk_value = ? order by _id desc limit 1; ";
        Cursor cursor = Bd.select(sql, new String[]{"repn", String.valueOf(_id)});
        if (null != cursor) {
            // The current row is read before moveToNext, so the cursor must already sit on its
            // first row when select returns.
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Registros.add(id);
            } while (cursor.moveToNext());
            cursor.close();
        }
    }


    public void BuscaREPNBatida()
    {
        // Adds the ids of every change row for repn_batida, newest first.
        String sql = "select _id from change where table_name = ? order by _id desc;";
        Cursor cursor = Bd.select(sql, new String[] {"repn_batida"});
        if (null != cursor)
        {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Registros.add(id);
            }while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * Busca todos os Registros da tabela change
     */
    public void BuscaRegistros()
    {
        Log.d("Envio","BuscaRegistros");
        // There is no filter, so every change row id is appended.
        String sql = "select _id from change order by _id desc;";
        Cursor cursor = Bd.select(sql,new String[]{});
        if(null != cursor)
        {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Registros.add(id);
            } while (cursor.moveToNext());
            cursor.close();
        }
    }

    public void BuscaEmailPendente()
    {
        // Unlike the other queries, these are _id values of repn_batida rows marked enviar_email =
        // 'S', not change ids, yet they go into the same Registros list.
        String sql = "select _id from repn_batida where  enviar_email = 'S' order by _id desc ;";
        Cursor cursor = Bd.select(sql,new String[]{});
        if(null != cursor){
            do{
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Registros.add(id);
            }while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * função para buscar o cadastro do funcionario
     * @param _id id do funcionario
     */
    public void BuscaCadastroFuncionario(int _id){
        // There is no ordering or limit, so every change row for this employee key is added,
        // unlike BuscaREPN, which keeps only the newest.
        String sql = "select _id from change where table_name = ? and pk_value = ?";
        Cursor cursor = Bd.select(sql, new String[]{"cadastro_funcionario_ponto", String.valueOf(_id)});
        if(null != cursor){
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Registros.add(id);
            } while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * Limpar o ArrayList Registros
     */
    public void clearRegistros()
    {
        Registros.clear();
    }

    /**
     * Limpar o ArrayList RegistrosRecalculo
     */

    public void clearRegistrosRecalculo(){
        RegistrosRecalculo.clear();
    }
}
