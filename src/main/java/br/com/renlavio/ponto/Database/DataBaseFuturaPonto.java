/*
 * Supplies the BaseDadosConstantes base with the database name, version and creation script.
 * getScriptCriacao returns every CREATE TABLE statement from TABELAS, followed by generated
 * triggers, two per table in TABELAS_LOG. Each trigger copies the table name and new _id into
 * change after an insert or update whose new row has log = 1.
 */
package br.com.renlavio.ponto.Database;

import futura.android.basedados.br.createdb.BaseDadosConstantes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Esquema SQLite do ponto. Registros gravados com log = 1 deixam uma linha em change para envio.
 */
public class DataBaseFuturaPonto extends BaseDadosConstantes
{
    /**
     * Each log column defaults to 0, so rows written without it never reach change; the last two
     * tables and change itself have no log column and are never queued.
     */
    private static final String[] TABELAS = new String[] {
            "CREATE TABLE repn (_id INTEGER PRIMARY KEY, descricao TEXT, fk_empresa INTEGER, fk_end_prestacao_servico INTEGER, "
                    + "mobile_batida_recon_facial INTEGER, mobile_efeito_sonoro INTEGER, mobile_captura_gps INTEGER, "
                    + "mobile_tempo_contador INTEGER, mobile_modo_verificacao INTEGER, log INTEGER DEFAULT 0)",
            "CREATE TABLE repn_batida (_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_repn INTEGER, fk_funcionario INTEGER, fk_empresa INTEGER, "
                    + "fk_end_prestacao_servico INTEGER, data_hora INTEGER, latitude REAL, longitude REAL, justificativa_score REAL, "
                    + "imagem BLOB, enviar_email TEXT DEFAULT 'N', log INTEGER DEFAULT 0)",
            "CREATE TABLE change (_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, pk_value INTEGER)",
            "CREATE TABLE cadastro_funcionario_ponto (_id INTEGER PRIMARY KEY, razao_social TEXT, fk_empresa INTEGER, status INTEGER, "
                    + "utiliza_ponto_mobile INTEGER, log INTEGER DEFAULT 0)",
            "CREATE TABLE cadastro_func_recon_facial (_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_cadastro INTEGER, dados_rosto TEXT, log INTEGER DEFAULT 0)",
            "CREATE TABLE cadastro_ponto_empresa (_id INTEGER PRIMARY KEY, razao_social TEXT, cnpj_cpf TEXT)",
            "CREATE TABLE cadastro_ponto_endereco (_id INTEGER PRIMARY KEY, fk_cadastro INTEGER, tipo_endereco INTEGER, endereco_completo TEXT)"
    };

    /** Tabelas cujos registros com log = 1 são enviados ao servidor. */
    private static final String[] TABELAS_LOG = new String[] {
            "repn", "repn_batida", "cadastro_funcionario_ponto", "cadastro_func_recon_facial" };

    @Override
    public String getNomeBanco()
    {
        return "ponto.db";
    }

    @Override
    public int getVersaoBanco()
    {
        return 1;
    }

    @Override
    public String[] getScriptCriacao()
    {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // take the triggers.
        List<String> script = new ArrayList<>(Arrays.asList(TABELAS));
        for (String tabela : TABELAS_LOG)
        {
            for (String evento : new String[] { "INSERT", "UPDATE" })
            {
                // For repn_batida and UPDATE this yields trigger repn_batida_log_update inserting
                // ('repn_batida', new._id); four tables times two events give eight triggers after
                // the seven tables. An update that keeps log = 1 queues the row again.
                script.add("CREATE TRIGGER " + tabela + "_log_" + evento.toLowerCase() + " AFTER " + evento + " ON " + tabela
                        + " WHEN new.log = 1 BEGIN INSERT INTO change(table_name, pk_value) VALUES('" + tabela + "', new._id); END");
            }
        }
        return script.toArray(new String[0]);
    }
}
