package futura.android.util.br;

// Stand-in for the maker's framework class FuncoesUteis: shared preferences (file named by
// MobileApp.getSharedPreferencesName()), current date, network check, app restart, Android version
// and exception message.

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;

import java.util.Date;

public class FuncoesUteis
{
    private static SharedPreferences getPreferences()
    {
        return ApplicationContext.get().getSharedPreferences(MobileApp.getInstance().getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public static String getStringSharedpreferences(String chave)
    {
        return getPreferences().getString(chave, "");
    }

    public static boolean getBooleanSharedpreferences(String chave)
    {
        return getPreferences().getBoolean(chave, false);
    }

    public static Integer getIntegerSharedPreferences(String chave)
    {
        return getPreferences().getInt(chave, 0);
    }

    public static void setStringSharedpreferences(String chave, String valor)
    {
        getPreferences().edit().putString(chave, valor).apply();
    }

    public static void setBooleanSharedpreferences(String chave, boolean valor)
    {
        getPreferences().edit().putBoolean(chave, valor).apply();
    }

    public static void setIntegerSharedPreferences(String chave, Integer valor)
    {
        getPreferences().edit().putInt(chave, valor).apply();
    }

    public static Date getCurrentDate()
    {
        return new Date();
    }

    public static boolean isConnectedToNetWork(Context context)
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Abre a tela principal numa tarefa nova, fechando as telas abertas. */
    public static void reiniciarApp(Context context)
    {
        Intent intent = new Intent(context, MobileApp.getInstance().getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String getExceptionMessage(Exception ex)
    {
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
    }
}
