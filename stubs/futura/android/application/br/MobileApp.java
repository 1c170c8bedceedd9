package futura.android.application.br;

// Stand-in for the maker's framework class MobileApp: the base Application that keeps the
// instance, declares what the app must supply and forwards activity events to its ControleActivity.

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.controle.ControleActivity;
import futura.android.controle.NroSerieController;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.replicador.br.controle.ReplicadorConfig;

public abstract class MobileApp extends Application
{
    private static MobileApp mInstance;

    public static MobileApp getInstance()
    {
        return mInstance;
    }

    public Context getAppContext()
    {
        return getApplicationContext();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInstance = this;
        // The app creates its ControleActivity after super.onCreate(), so it is looked up per event.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity a, Bundle b) { if (getControleActivity() != null) getControleActivity().onActivityCreated(a, b); }
            public void onActivityStarted(Activity a) { if (getControleActivity() != null) getControleActivity().onActivityStarted(a); }
            public void onActivityResumed(Activity a) { if (getControleActivity() != null) getControleActivity().onActivityResumed(a); }
            public void onActivityPaused(Activity a) { if (getControleActivity() != null) getControleActivity().onActivityPaused(a); }
            public void onActivityStopped(Activity a) { if (getControleActivity() != null) getControleActivity().onActivityStopped(a); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { if (getControleActivity() != null) getControleActivity().onActivitySaveInstanceState(a, b); }
            public void onActivityDestroyed(Activity a) { if (getControleActivity() != null) getControleActivity().onActivityDestroyed(a); }
        });
    }

    public abstract BaseDadosConstantes getBaseDadosConstante();
    public abstract int getThemes();
    public abstract String getSharedPreferencesName();
    public abstract NroSerieController.CadastroControleAcessoTipo getCadastroControleAcessoTipo();
    public abstract boolean getUtilizaDataBase();
    public abstract void changeDB(String db);
    public abstract ControleActivity getControleActivity();
    public abstract void setLastDB(String db);
    public abstract Class<? extends Activity> getMainActivityClass();
    public abstract Class<? extends BaseDadosConstantes> getBaseDadosConstanteClass();
    public abstract String getLastDB();
    public abstract int getSistemaID();
    public abstract void onSetCrashlytics(Context context);
    public abstract InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo();
    public abstract ReplicadorConfig getConfig();
    public abstract String getServidorIP();
    public abstract Integer getServidorPort();
}
