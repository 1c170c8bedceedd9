package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;

import futura.android.basedados.br.BaseDados;

/**
 * Registro da tabela cadastro_func_recon_facial (dados_rosto = embedding em lista JSON de floats).
 */
public class CadastroFuncionarioReconFacial
{
    private int id;
    private int fkCadastro;
    private String dadosRosto;
    private int log;

    /** Insere o registro; sem id definido (0) o _id é gerado e guardado em id. */
    public void Save()
    {
        ContentValues cv = new ContentValues();
        if (id != 0)
        {
            cv.put("_id", id);
        }
        cv.put("fk_cadastro", fkCadastro);
        cv.put("dados_rosto", dadosRosto);
        cv.put("log", log);
        id = (int) BaseDados.getInstance().insert("cadastro_func_recon_facial", cv);
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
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
