/*
 * Stores and reads employees' face-recognition data in the cadastro_func_recon_facial table
 * through the BaseDados singleton. save writes one record inside a transaction. inativaAll marks
 * all of an employee's active records as inactive by overwriting their face data with a
 * timestamped marker, rather than deleting rows. getAll joins the records with active employees of
 * the company named in the cached REPN row and skips rows carrying the marker. Both write methods
 * roll back their transaction when anything fails.
 */
package br.com.renlavio.ponto.CadastrosDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial;
import br.com.renlavio.ponto.Cadastro.Repn;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CadastroFuncionarioReconFacialDB
{
    /**
     * One list per instance: getAll clears and refills it, so every call returns the same object,
     * and a later call changes a list a caller already holds.
     */
    List<HashMap<String, String>> fLista = new ArrayList<HashMap<String, String>>();

    public Boolean save(CadastroFuncionarioReconFacial vCadastroFuncionarioReconFacial) throws Exception
    {
        BaseDados db = BaseDados.getInstance();

        try
        {
            // Sets log to 1 before saving, the same value inativaAll writes with its update.
            vCadastroFuncionarioReconFacial.setLog(1);

            db.StartTransaction();
            vCadastroFuncionarioReconFacial.Save();
            db.CommitTransaction();

            return true;
        }
        catch (Exception ex)
        {
            // Rolls back, then rethrows the original exception unchanged.
            db.RollbackTransaction();
            throw ex;
        }
    }

    public void inativaAll(Integer pk_cadastro) throws Exception
    {
        BaseDados db = BaseDados.getInstance();
        try
        {
            db.StartTransaction();

            ContentValues cvInativo = new ContentValues();
            // The face data is replaced, not kept: the column becomes "<inativo>" followed by the
            // current date-time in angle brackets.
            cvInativo.put("dados_rosto", "<inativo><" + Formatadores.getInstance().formataDataHora(FuncoesUteis.getCurrentDate()) + ">");
            cvInativo.put("log", 1);

            // NOT LIKE skips rows that already carry the marker, so a second call keeps their
            // first timestamp. SQLite LIKE ignores ASCII case.
            db.update("cadastro_func_recon_facial", cvInativo,
                    "fk_cadastro = ? AND dados_rosto NOT LIKE ?",
                    new String[] { pk_cadastro.toString(), "%<inativo>%" }
            );

            Log.d("CadastroFuncionarioReconFacialDB", "inativaAll -" + pk_cadastro);
            db.CommitTransaction();
        }
        catch (Exception ex)
        {
            db.RollbackTransaction();
            // Unlike save, failures reach the caller wrapped in a RuntimeException with the
            // original as its cause.
            throw new RuntimeException(ex);
        }
    }

    public List<HashMap<String, String>> getAll() throws Exception
    {
        fLista.clear();

        // getRepn loads the REPN row on first use; its company id filters the query below.
        Repn repn = FuturaMobilePontoApplication.getRepn();

        {
            // Column positions 0 to 3 are read by index below. Only employees with STATUS 1 and
            // utiliza_ponto_mobile 1 or 2 are included.
            Cursor cursor = BaseDados.getInstance().select("select c._id , c.razao_social, f._id, f.dados_rosto from cadastro_func_recon_facial f\n" +
                            "inner join cadastro_funcionario_ponto c on (c._id = f.FK_CADASTRO)\n" +
                            "where c.fk_empresa = ? and  c.STATUS = 1 and c.utiliza_ponto_mobile in (1,2)",
                    new String[] { repn.getEmpresaInteger().toString()});

            // A null cursor returns the list already cleared above, so the caller gets an empty
            // list.
            if(cursor==null){return fLista;}
            try
            {
                // moveToFirst returns false when there are no rows, leaving the list empty.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // Skips rows inactivated by inativaAll, and rows without face data.
                        // Lowercasing also matches the marker in any letter case.
                        if(cursor.isNull(3) || cursor.getString(3).toLowerCase().contains("<inativo>"))
                        {
                            continue;
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", cursor.getString(0));
                        map.put("razao_social", cursor.getString(1));
                        map.put("IdRosto", cursor.getString(2));
                        map.put("dadosRosto", cursor.getString(3));

                        fLista.add(map);
                    }
                    while (cursor.moveToNext());
                }

            } finally
            {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }

        return fLista;
    }
}
