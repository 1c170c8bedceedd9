package futura.android.replicador.br.controle;

// Stand-in for the maker's framework class ReplicadorLogEnvio: the result of sending one record.

public class ReplicadorLogEnvio
{
    public String Tabela;
    public int Id;
    public boolean Sucesso;
    public String Mensagem;
}
