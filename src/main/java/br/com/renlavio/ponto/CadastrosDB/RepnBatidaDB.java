package br.com.renlavio.ponto.CadastrosDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import br.com.renlavio.ponto.Cadastro.Repn;

import futura.android.basedados.br.BaseDados;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batidas do REP (tabela repn_batida).
 */
public class RepnBatidaDB
{
    private static RepnBatidaDB instance;

    public static synchronized RepnBatidaDB getInstance()
    {
        if (instance == null)
        {
            instance = new RepnBatidaDB();
        }
        return instance;
    }

    /**
     * Batidas do REP que ainda aguardam envio (com linha em change), em texto de array JSON (imagem em
     * Base64); "" quando não há batidas.
     */
    public String exportBatida(Repn repn) throws JSONException
    {
        Cursor cursor = BaseDados.getInstance().select("select * from repn_batida where fk_repn = ? and _id in "
                + "(select pk_value from change where table_name = ?) order by _id", new String[] { String.valueOf(repn.getId()), "repn_batida" });
        if (cursor == null)
        {
            return "";
        }
        JSONArray batidas = new JSONArray();
        try
        {
            do
            {
                batidas.put(registro(cursor));
            }
            while (cursor.moveToNext());
        }
        finally
        {
            cursor.close();
        }
        return batidas.toString();
    }

    /** A linha atual do cursor em JSON, coluna a coluna (BLOB em Base64). */
    public static JSONObject registro(Cursor cursor) throws JSONException
    {
        JSONObject registro = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            switch (cursor.getType(i))
            {
                case Cursor.FIELD_TYPE_INTEGER: registro.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: registro.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_BLOB: registro.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)); break;
                case Cursor.FIELD_TYPE_NULL: registro.put(cursor.getColumnName(i), JSONObject.NULL); break;
                default: registro.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        return registro;
    }

    /** Insere uma batida (quem chama define log = 1 para o envio). */
    public long insereBatida(ContentValues values)
    {
        return BaseDados.getInstance().insert("repn_batida", values);
    }
}
