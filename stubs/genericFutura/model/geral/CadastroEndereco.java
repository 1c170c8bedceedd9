package genericFutura.model.geral;

// Stand-in for the maker's framework class CadastroEndereco: only the address type enum
// (its ordinal is stored as tipo_endereco).

public class CadastroEndereco
{
    public enum CadastroEnderecoTipo
    {
        FATURA
    }
}
