/*
 * The list is backed directly by a cursor over cadastro_ponto_empresa sorted by razao_social. The
 * row id a tap reports is that row's _id, which becomes the company stored in repn.
 */
package br.com.renlavio.ponto.View;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.R;

import futura.android.basedados.br.BaseDados;

/**
 * Escolha da empresa deste terminal (cadastro_ponto_empresa, vinda da carga); a escolhida é gravada
 * no registro repn.
 */
public class ConfigEmpresaActivity extends BaseActivityPonto
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView lista = findViewById(R.id.ConfigEmpresaActivity_Lista);
        // SimpleCursorAdapter requires an _id column, and flags 0 turns off its automatic requery.
        lista.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                BaseDados.getInstance().select("select _id, razao_social from cadastro_ponto_empresa order by razao_social", new String[0]),
                new String[] { "razao_social" }, new int[] { android.R.id.text1 }, 0));
        // The long row id is narrowed to int for the repn field.
        lista.setOnItemClickListener((parent, view, position, id) -> salvaEmpresa((int) id));
    }

    private void salvaEmpresa(int empresa)
    {
        Repn repn = FuturaMobilePontoApplication.getRepnRefresh();
        repn.setEmpresaInteger(empresa);
        repn.Save();

        // RESULT_OK tells the caller a company was chosen before this screen closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_config_empresa;
    }
}
