package futura.android.basedados.br.createdb;

// Stand-in for the maker's framework class BaseDadosConstantes: what an app gives BaseDados
// about its database (file name, version, creation script).

public abstract class BaseDadosConstantes
{
    public abstract String getNomeBanco();

    public abstract int getVersaoBanco();

    public abstract String[] getScriptCriacao();
}
