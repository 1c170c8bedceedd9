package br.com.renlavio.ponto.View;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.R;

import futura.android.util.br.Formatadores;

import java.util.Date;

/**
 * Mostra o funcionário e a hora da batida recebidos nos extras batida_funcionario_ponto_* e grava
 * a batida (repn_batida, log = 1, que deixa o registro pendente de envio). Com
 * batida_funcionario_ponto_execute a batida já foi confirmada (reconhecimento facial) e é gravada
 * ao abrir; sem ele, ao tocar em Confirmar.
 */
public class ConfirmacaoBatidaActivity extends BaseActivityPonto
{
    private Bundle mExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mExtras = getIntent().getExtras();

        CadastroPontoFuncionario funcionario = new CadastroPontoFuncionario();
        funcionario.LoadDB(" _id = ?", String.valueOf(mExtras.getInt("batida_funcionario_ponto_id")));
        ((TextView) findViewById(R.id.ConfirmacaoBatida_tvFuncionario)).setText(funcionario.getRazaoSocial());
        ((TextView) findViewById(R.id.ConfirmacaoBatida_tvDataHora)).setText(
                Formatadores.getInstance().formataDataHora(new Date(mExtras.getLong("batida_funcionario_ponto_data_hora"))));
        findViewById(R.id.ConfirmacaoBatida_btnConfirmar).setOnClickListener(v -> salvar());

        if (mExtras.getBoolean("batida_funcionario_ponto_execute"))
        {
            salvar();
        }
    }

    private void salvar()
    {
        ContentValues values = new ContentValues();
        values.put("fk_repn", FuturaMobilePontoApplication.getRepn().getId());
        values.put("fk_funcionario", mExtras.getInt("batida_funcionario_ponto_id"));
        values.put("fk_empresa", mExtras.getInt("batida_funcionario_ponto_empresa_id"));
        values.put("fk_end_prestacao_servico", mExtras.getInt("batida_funcionario_ponto_end_prestacao_servico_id"));
        values.put("data_hora", mExtras.getLong("batida_funcionario_ponto_data_hora"));
        values.put("latitude", mExtras.getDouble("batida_funcionario_ponto_data_lat"));
        values.put("longitude", mExtras.getDouble("batida_funcionario_ponto_data_long"));
        values.put("justificativa_score", mExtras.getFloat("batida_funcionario_ponto_justificativa_score"));
        values.put("imagem", mExtras.getByteArray("batida_funcionario_ponto_imagem"));
        values.put("log", 1);
        RepnBatidaDB.getInstance().insereBatida(values);

        // The name and time stay on screen for 2 seconds; the button goes so the punch is saved once.
        findViewById(R.id.ConfirmacaoBatida_btnConfirmar).setVisibility(View.GONE);
        setResult(RESULT_OK);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_confirmacao_batida;
    }
}
