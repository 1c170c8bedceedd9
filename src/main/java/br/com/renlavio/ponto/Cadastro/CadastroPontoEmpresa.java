/*
 * Loads one company row through CadastroSQLite.carregaTabela and exposes its name and document
 * number.
 */
package br.com.renlavio.ponto.Cadastro;

/**
 * Registro da tabela cadastro_ponto_empresa.
 */
public class CadastroPontoEmpresa
{
    private String razaoSocial;
    private String cnpjCPF;

    public boolean LoadDB(String where, String... args)
    {
        // The where text is placed after "where" and args fill its ? placeholders. Returns false
        // and leaves both fields null when no row matches.
        return CadastroSQLite.carregaTabela("cadastro_ponto_empresa", where, args, c -> {
            razaoSocial = CadastroSQLite.texto(c, "razao_social");
            cnpjCPF = CadastroSQLite.texto(c, "cnpj_cpf");
        });
    }

    public String getRazaoSocial()
    {
        return razaoSocial;
    }

    public String getCnpjCPF()
    {
        return cnpjCPF;
    }
}
