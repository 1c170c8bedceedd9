/*
 * Loads one employee row through CadastroSQLite.carregaTabela and turns the stored integer for
 * mobile time clock use into UtilizaPontoMobileTipo.
 */
package br.com.renlavio.ponto.Cadastro;

/**
 * Registro da tabela cadastro_funcionario_ponto.
 */
public class CadastroPontoFuncionario
{
    /**
     * Each constant carries the integer stored in utiliza_ponto_mobile. LoadDB matches on that
     * integer, not on the ordinal.
     */
    public enum UtilizaPontoMobileTipo
    {
        NAO_UTILIZA(0), PONTO_MOBILE_APP_PESSOAL(1), SOMENTE_PONTO_MOBILE(2);

        private final int valor;

        UtilizaPontoMobileTipo(int valor)
        {
            this.valor = valor;
        }
    }

    private int id;
    /**
     * Stays 0 when LoadDB finds no row.
     */
    private Integer empresa = 0;
    private String razaoSocial;
    private UtilizaPontoMobileTipo utilizaPontoMobile = UtilizaPontoMobileTipo.NAO_UTILIZA;

    public boolean LoadDB(String where, String... args)
    {
        return CadastroSQLite.carregaTabela("cadastro_funcionario_ponto", where, args, c -> {
            id = CadastroSQLite.inteiro(c, "_id");
            empresa = CadastroSQLite.inteiro(c, "fk_empresa");
            razaoSocial = CadastroSQLite.texto(c, "razao_social");
            int valor = CadastroSQLite.inteiro(c, "utiliza_ponto_mobile");
            // The field is reset before matching, so an unknown stored value such as 7 gives
            // NAO_UTILIZA instead of keeping an earlier load's value.
            utilizaPontoMobile = UtilizaPontoMobileTipo.NAO_UTILIZA;
            for (UtilizaPontoMobileTipo tipo : UtilizaPontoMobileTipo.values())
            {
                if (tipo.valor == valor)
                {
                    utilizaPontoMobile = tipo;
                }
            }
        });
    }

    public int getId()
    {
        return id;
    }

    public Integer getEmpresa()
    {
        return empresa;
    }

    public String getRazaoSocial()
    {
        return razaoSocial;
    }

    public UtilizaPontoMobileTipo getUtilizaPontoMobile()
    {
        return utilizaPontoMobile;
    }
}
