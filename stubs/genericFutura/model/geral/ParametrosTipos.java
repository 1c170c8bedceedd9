package genericFutura.model.geral;

// Stand-in for the maker's framework class ParametrosTipos: only the theme type the app names,
// resolved to the app's own style "AppTheme".

import android.content.Context;

import futura.android.application.br.ApplicationContext;

public class ParametrosTipos
{
    public enum TemaTipo
    {
        FUTURA_BLUE("AppTheme");

        private final String estilo;

        TemaTipo(String estilo)
        {
            this.estilo = estilo;
        }

        public int getResId()
        {
            Context context = ApplicationContext.get();
            return context.getResources().getIdentifier(estilo, "style", context.getPackageName());
        }
    }
}
