package br.com.renlavio.ponto.View;

import android.os.Bundle;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.R;

/**
 * Escolha do REP deste terminal entre os REPs do cliente no servidor; RegistroUpdater.getRep grava o
 * escolhido como o único registro da tabela repn.
 */
public class ActivityRepCadastro extends BaseActivityPonto
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ActivityRepCadastro_Selecionar).setOnClickListener(v -> new RegistroUpdater(this).getRep(repn -> {
            setResult(RESULT_OK);
            finish();
        }));
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_rep_cadastro;
    }
}
