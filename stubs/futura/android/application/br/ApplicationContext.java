package futura.android.application.br;

// Stand-in for the maker's framework class ApplicationContext: gives the application context.

import android.content.Context;

public class ApplicationContext
{
    public static Context get()
    {
        return MobileApp.getInstance().getAppContext();
    }
}
