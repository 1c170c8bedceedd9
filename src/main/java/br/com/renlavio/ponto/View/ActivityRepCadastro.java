package br.com.renlavio.ponto.View;

import android.content.ContentValues;
import android.os.Bundle;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.R;

import com.embarcadero.javaandroid.TJSONObject;

import futura.android.basedados.br.BaseDados;

import java.util.Iterator;

/**
 * Escolha do REP deste terminal entre os REPs do cliente no servidor; o escolhido passa a ser o
 * único registro da tabela repn (log 0: vindo do servidor, não volta a ser enviado).
 */
public class ActivityRepCadastro extends BaseActivityPonto
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ActivityRepCadastro_Selecionar).setOnClickListener(v -> new RegistroUpdater(this).getRep(this::salvaRep));
    }

    private void salvaRep(TJSONObject repn)
    {
        ContentValues values = new ContentValues();
        for (Iterator<String> colunas = repn.asJSONObject().keys(); colunas.hasNext(); )
        {
            String coluna = colunas.next();
            values.put(coluna, repn.get(coluna));
        }
        values.remove("log");
        BaseDados.getInstance().delete("repn", null, null);
        BaseDados.getInstance().insert("repn", values);
        FuturaMobilePontoApplication.getRepnRefresh();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_rep_cadastro;
    }
}
