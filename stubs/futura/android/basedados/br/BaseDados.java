package futura.android.basedados.br;

// Stand-in for the maker's framework class BaseDados: the app's SQLite database through
// Android's SQLiteOpenHelper / SQLiteDatabase.

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import futura.android.basedados.br.createdb.BaseDadosConstantes;

public class BaseDados
{
    private static BaseDados mInstance;

    private final SQLiteDatabase mDatabase;

    private BaseDados(SQLiteDatabase database)
    {
        mDatabase = database;
    }

    /** Abre (ou cria, com o script de criação) o banco e o guarda como instância padrão. */
    public static BaseDados getInstance(Context context, BaseDadosConstantes constantes)
    {
        mInstance = new BaseDados(abrir(context, constantes));
        return mInstance;
    }

    public static BaseDados getInstance()
    {
        return mInstance;
    }

    /** Novo objeto sobre o mesmo banco: compartilha a conexão aberta (SQLiteDatabase serializa as threads). */
    public static BaseDados getNewInstance(Context context, BaseDadosConstantes constantes)
    {
        return new BaseDados(mInstance != null ? mInstance.mDatabase : abrir(context, constantes));
    }

    private static SQLiteDatabase abrir(Context context, final BaseDadosConstantes constantes)
    {
        return new SQLiteOpenHelper(context, constantes.getNomeBanco(), null, constantes.getVersaoBanco())
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                for (String sql : constantes.getScriptCriacao())
                {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase()
    {
        return mDatabase;
    }

    /** Cursor já na primeira linha, ou null quando não há linha. */
    public Cursor select(String sql, String[] args)
    {
        Cursor cursor = mDatabase.rawQuery(sql, args);
        if (cursor.moveToFirst())
        {
            return cursor;
        }
        cursor.close();
        return null;
    }

    public long insert(String table, ContentValues cv)
    {
        return mDatabase.insertOrThrow(table, null, cv);
    }

    public int update(String table, ContentValues cv, String where, String[] args)
    {
        return mDatabase.update(table, cv, where, args);
    }

    public int delete(String table, String where, String[] args)
    {
        return mDatabase.delete(table, where, args);
    }

    public void execSQL(String sql, Object[] args)
    {
        mDatabase.execSQL(sql, args);
    }

    public void StartTransaction()
    {
        mDatabase.beginTransaction();
    }

    public void CommitTransaction()
    {
        if (mDatabase.inTransaction())
        {
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    public void RollbackTransaction()
    {
        if (mDatabase.inTransaction())
        {
            mDatabase.endTransaction();
        }
    }
}
