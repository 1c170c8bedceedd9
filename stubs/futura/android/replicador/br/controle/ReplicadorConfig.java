package futura.android.replicador.br.controle;

// Stand-in for the maker's framework class ReplicadorConfig: the replicator's connection settings.

import java.util.ArrayList;

public class ReplicadorConfig
{
    public enum ServidorPreferencial
    {
        SOMENTE_REMOTO
    }

    public enum ReplicadorTipo
    {
        SINCRONO
    }

    public boolean AutenticacaoLocal;
    public ArrayList<String> IPDataCenterList = new ArrayList<>();
    public String IPDataCenter;
    public Integer PortaDataCenter;
    public String Usuario;
    public String Senha;
    public ServidorPreferencial Preferencial;
    public boolean Notificacao;
    public Integer ClienteID;
    public ReplicadorTipo TipoEnvio;
}
