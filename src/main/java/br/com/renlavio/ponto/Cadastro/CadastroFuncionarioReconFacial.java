package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;

import futura.android.basedados.br.BaseDados;

/**
 * Registro da tabela cadastro_func_recon_facial (dados_rosto = embedding em lista JSON de floats).
 */
public class CadastroFuncionarioReconFacial
{
    private int fkCadastro;
    private String dadosRosto;
    private int log;

    /** Insere o registro; o _id é gerado. */
    public void Save()
    {
        ContentValues cv = new ContentValues();
        cv.put("fk_cadastro", fkCadastro);
        cv.put("dados_rosto", dadosRosto);
        cv.put("log", log);
        BaseDados.getInstance().insert("cadastro_func_recon_facial", cv);
    }

    public void setFkCadastro(int fkCadastro)
    {
        this.fkCadastro = fkCadastro;
    }

    public void setDadosRosto(String dadosRosto)
    {
        this.dadosRosto = dadosRosto;
    }

    public void setLog(int log)
    {
        this.log = log;
    }
}
