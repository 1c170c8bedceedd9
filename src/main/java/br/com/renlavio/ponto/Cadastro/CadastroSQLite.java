package br.com.renlavio.ponto.Cadastro;

import android.database.Cursor;

import futura.android.basedados.br.BaseDados;

/**
 * Carga comum dos cadastros: executa o select pela BaseDados e entrega a linha encontrada.
 */
final class CadastroSQLite
{
    interface Leitor
    {
        void le(Cursor cursor);
    }

    /** Retorna false quando o select não traz linha. */
    static boolean carrega(String sql, String[] args, Leitor leitor)
    {
        Cursor cursor = BaseDados.getInstance().select(sql, args);
        if (cursor == null)
        {
            return false;
        }
        try
        {
            leitor.le(cursor);
        }
        finally
        {
            cursor.close();
        }
        return true;
    }

    static boolean carregaTabela(String tabela, String where, String[] args, Leitor leitor)
    {
        return carrega("select * from " + tabela + " where " + where, args, leitor);
    }

    static int inteiro(Cursor cursor, String coluna)
    {
        return cursor.getInt(cursor.getColumnIndexOrThrow(coluna));
    }

    static String texto(Cursor cursor, String coluna)
    {
        return cursor.getString(cursor.getColumnIndexOrThrow(coluna));
    }
}
