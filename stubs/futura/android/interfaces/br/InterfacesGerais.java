package futura.android.interfaces.br;

// Stand-in for the maker's framework class InterfacesGerais: only the replicator type the app names.

public class InterfacesGerais
{
    public enum ReplicadorClasseTipo
    {
        REPLICADOR_PONTO
    }
}
