package futura.android.controle;

// Stand-in for the maker's framework class NroSerieController: only the access-registration type the app names.

public class NroSerieController
{
    public enum CadastroControleAcessoTipo
    {
        REP_MOBILE
    }
}
