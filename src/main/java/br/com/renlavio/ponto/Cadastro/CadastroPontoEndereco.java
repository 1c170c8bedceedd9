/*
 * Loads one address row through CadastroSQLite.carregaTabela and exposes its id and full address.
 */
package br.com.renlavio.ponto.Cadastro;

/**
 * Registro da tabela cadastro_ponto_endereco.
 */
public class CadastroPontoEndereco
{
    private int id;
    private String enderecoCompleto;

    public boolean LoadDB(String where, String... args)
    {
        // Returns false when no row matches; id then stays 0 and enderecoCompleto stays null.
        return CadastroSQLite.carregaTabela("cadastro_ponto_endereco", where, args, c -> {
            id = CadastroSQLite.inteiro(c, "_id");
            enderecoCompleto = CadastroSQLite.texto(c, "endereco_completo");
        });
    }

    public int getId()
    {
        return id;
    }

    public String getEnderecoCompleto()
    {
        return enderecoCompleto;
    }
}
