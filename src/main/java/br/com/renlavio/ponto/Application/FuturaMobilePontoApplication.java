/*
 * Sets up the point-clock app when the process starts. At launch it builds the database definition
 * and hands it to BaseDados, creates the activity controller, starts Stetho and OpenCV, and
 * registers a process lifecycle observer. It supplies fixed settings to BaseApplication and picks
 * server address and port by a dev flag kept in shared preferences. It caches the single REPN row
 * in a static Repn, which getRepn loads lazily and getRepnRefresh reloads. getConfig builds the
 * replicator settings from the same dev flag and preferences.
 */
package br.com.renlavio.ponto.Application;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import br.com.renlavio.ponto.Activity.ControleActivityFuturaPonto;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Database.DataBaseFuturaPonto;
import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import com.facebook.stetho.Stetho;

import futura.android.application.br.BaseApplication;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.controle.ControleActivity;
import futura.android.controle.NroSerieController;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.util.br.FuncoesUteis;

import genericFutura.model.geral.ParametrosTipos;

import java.util.Collections;

import org.opencv.android.OpenCVLoader;

public class FuturaMobilePontoApplication extends BaseApplication
{
    /**
     * Set once, when the class is first initialised, to epoch milliseconds.
     */
    public static Long DataHoraAbertura = System.currentTimeMillis();
    /**
     * Shared by getRepn and getRepnRefresh; an id of null or 0 is what marks it as not yet loaded.
     */
    private static Repn mRepn = new Repn();

    ControleActivityFuturaPonto mControleActivity = null;

    /**
     * Assigned only in createDatabase, so getBaseDadosConstante returns null if it is called
     * before onCreate has run.
     */
    private DataBaseFuturaPonto PontoDB;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs right after super.onCreate, so PontoDB exists before the rest of startup and before
        // anything asks getBaseDadosConstante for it.
        createDatabase(); //Cria a base de dados

        mControleActivity = new ControleActivityFuturaPonto();

        Stetho.initializeWithDefaults(this);
        // A failed OpenCV start is only logged; the app keeps running without it.
        if (!OpenCVLoader.initLocal())
        {
            Log.e("OpenCV", "❌ Falha ao inicializar OpenCV");
        }
        else
        {
            Log.d("OpenCV", "✅ OpenCV inicializado com sucesso");
        }

        // The observer gets lifecycle events for the whole process, not for a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante()
    {
        return PontoDB;
    }

    public void createDatabase()
    {
        PontoDB = new DataBaseFuturaPonto();
        // Later code reaches this database through BaseDados.getInstance() with no arguments, as
        // the DB classes do.
        BaseDados.getInstance(getAppContext(), PontoDB);
    }

    @Override
    public int getThemes()
    {
        return ParametrosTipos.TemaTipo.FUTURA_BLUE.getResId();
    }

    @Override
    public String getSharedPreferencesName()
    {
        return "FUTURA_MOBILE_PONTO_SHARED";
    }

    @Override
    public NroSerieController.CadastroControleAcessoTipo getCadastroControleAcessoTipo()
    {
        return NroSerieController.CadastroControleAcessoTipo.REP_MOBILE;
    }




    @Override
    public boolean getUtilizaDataBase()
    {
        return true;
    }

    @Override
    public void changeDB(String db)
    {
    }

    @Override
    public ControleActivity getControleActivity()
    {
        return mControleActivity;
    }

    @Override
    public void setLastDB(String db)
    {

    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }



    @Override
    public Class<? extends BaseDadosConstantes> getBaseDadosConstanteClass() {
        return null;
    }

    @Override
    public String getLastDB()
    {
        return null;
    }

    @Override
    public int getSistemaID()
    {
        return 6601;
    }

    @Override
    public void onSetCrashlytics(Context context)
    {

    }

    /**
     * With the dev flag on, the address comes from the FUTURA_PONTO_IP_LOCAL preference; otherwise
     * it is a fixed host name.
     */
    public String getServidorIP()
    {
        if (this.isDevBuild())
        {
            return FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL);
        }
        else
        {
            return "ponto.example";
        }
    }

    /**
     * Same choice as getServidorIP: the port preference in dev, otherwise the fixed port 8081.
     */
    public Integer getServidorPort()
    {
        if (this.isDevBuild())
        {
            return FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL);
        }
        else
        {
            return 8081;
        }
    }

    /**
     * Reads the preference on every call, so a changed flag takes effect on the next call without
     * a restart.
     */
    public boolean isDevBuild()
    {
        return FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV);
    }

    /**
     * Obtem o registro da tabela repn em formato classe;
     * Atenção: Mantenha sempre apenas um registro nesta tabela devido ao controle interno da classe ( mRepn );
     * */
    public static Repn getRepn()
    {
        try
        {
            // After one successful load, the id is set and later calls return the cached object
            // without a query.
            if (mRepn.getId() == null || mRepn.getId() == 0)
            {
                mRepn.LoadDB("SELECT * FROM REPN LIMIT 1", new String[0]);
            }
        }
        catch (Exception ex)
        {
        }

        return mRepn;
    }

    public static Repn getRepnRefresh()
    {
        // Replacing the cached object drops any loaded row, so the query below runs again as long
        // as a new Repn starts without an id. Callers still holding the old instance keep its old
        // data.
        mRepn = new Repn();
        try
        {
            if (mRepn.getId() == null || mRepn.getId() == 0)
            {
                mRepn.LoadDB("SELECT * FROM REPN LIMIT 1", new String[0]);
            }
        }
        catch (Exception ex)
        {
        }

        return mRepn;
    }

    @Override
    public InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo()
    {
        return InterfacesGerais.ReplicadorClasseTipo.REPLICADOR_PONTO;
    }

    @Override
    public ReplicadorConfig getConfig()
    {
        try
        {
            // A new config is built on each call, so preference changes are picked up.
            ReplicadorConfig vConfig = new ReplicadorConfig();

            vConfig.AutenticacaoLocal = false;
            // The list is emptied first, so each branch below leaves exactly one address in it.
            vConfig.IPDataCenterList.clear();

            if (this.isDevBuild())
            {
                // In dev, address and port come through MobileApp.getInstance(). When that
                // instance is this application, these are the preference values from getServidorIP
                // and getServidorPort.
                vConfig.IPDataCenterList.add(MobileApp.getInstance().getServidorIP());
                vConfig.PortaDataCenter = MobileApp.getInstance().getServidorPort();
            }
            else
            {
                vConfig.IPDataCenterList.add("ponto.example");
                // In production the replicator uses port 443, not the 8081 that getServidorPort
                // returns.
                vConfig.PortaDataCenter = 443;
            }

            // User and password are both read from the same import-token preference.
            vConfig.Usuario = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN);
            vConfig.Senha = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN);

            vConfig.Preferencial = ReplicadorConfig.ServidorPreferencial.SOMENTE_REMOTO;
            vConfig.Notificacao = false;
            vConfig.ClienteID = FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID);

            vConfig.TipoEnvio = ReplicadorConfig.ReplicadorTipo.SINCRONO;

            // With the single address added above, shuffling leaves the order unchanged.
            Collections.shuffle(vConfig.IPDataCenterList); //Ordena randomicamente


            Log.d("FuturaMobilePontoApplication", vConfig.IPDataCenterList.toString()
                    + "-" + vConfig.ClienteID);

            return vConfig;
        }
        catch (Exception ex)
        {
            Log.e(this.getClass().getSimpleName(), "FuturaMobilePontoApplication", ex);
            // The exception is logged here and then rethrown to the caller.
            throw ex;
        }
    }
}
