/*
 * Runs a synchronous replication through a ReplicadorSincronoDialogPadrao and fans its status
 * events out to registered listeners. One shared instance comes from getInstance, which creates
 * the listener list on first use. Callers set the message, operation type, completion callback and
 * config, then call execute. Execute hands this controller to the dialog, so the dialog's error,
 * success and start callbacks come back here and are forwarded to each listener.
 */
package br.com.renlavio.ponto.replicador.core;

import android.app.Activity;
import android.util.Log;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.controle.ReplicadorConfig;

import java.util.ArrayList;

public class ControleReplicacao implements ReplicadorSincronoDialogPadrao.IOnActivityStatus {

    /**
     * Shared instance created lazily by getInstance. The listener methods read its list, so
     * getInstance must have run before addListener, removeListener or any event callback.
     */
    protected static ControleReplicacao mInstance;

    /**
     * Receivers of the error, success and start events. Only the shared instance gets this list,
     * and only in getInstance.
     */
    public ArrayList<ReplicadorSincronoDialogPadrao.IOnActivityStatus> mListeners;
    protected BaseDados Bd;

    //region Atributos
    private String Mensagem = null;
    private ReplicadorSincronoRunnable.OperacaoTipo Tipo;
    private ReplicadorSincronoRunnable.ReplicacaoFinalizada OnFinalizada = null;
    private ReplicadorConfig mConfig = null;
    private boolean mUnlockOrientation;
    private boolean mShowError = true;
    //endregion

    protected ControleReplicacao() {
        try {
            // If opening the database throws, Bd stays null and the error is logged, so later
            // queries through Bd have no database to use.
            Bd = BaseDados.getNewInstance(MobileApp.getInstance().getAppContext(), MobileApp.getInstance().getBaseDadosConstante());
        } catch (Exception e) {
            Bd = null;
            Log.e("[CtlRplEnvioRegistro]", "[BD]", e);
        }
    }

    public static ControleReplicacao getInstance() {
        if (mInstance == null) {
            // The constructor does not create the list, so it is attached right after, and only on
            // this first call.
            mInstance = new ControleReplicacao();
            mInstance.mListeners = new ArrayList<>();
        }
        return mInstance;
    }

    public boolean isUnlockOrientation() {
        return mUnlockOrientation;
    }

    public void setUnlockOrientation(boolean unlockOrientation) {
        mUnlockOrientation = unlockOrientation;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public void setMensagem(String mensagem) {
        Mensagem = mensagem;
    }

    public ReplicadorSincronoRunnable.OperacaoTipo getTipo() {
        return Tipo;
    }

    public void setTipo(ReplicadorSincronoRunnable.OperacaoTipo tipo) {
        Tipo = tipo;
    }

    public ReplicadorSincronoRunnable.ReplicacaoFinalizada getOnFinalizada() {
        return OnFinalizada;
    }

    public void setOnFinalizada(ReplicadorSincronoRunnable.ReplicacaoFinalizada onFinalizada) {
        OnFinalizada = onFinalizada;
    }

    public ReplicadorConfig getConfig() {
        return mConfig;
    }

    public void setConfig(ReplicadorConfig config) {
        mConfig = config;
    }

    public void execute() {
        Log.d("ControleReplicacao", "execute");
        // This controller goes both to the dialog's constructor and to setPEnvio. Orientation
        // unlock is passed as false here, whatever setUnlockOrientation stored.
        ReplicadorSincronoDialogPadrao pEnvio = new ReplicadorSincronoDialogPadrao(this);
        pEnvio.setUnlockOrientation(false);
        pEnvio.setShowError(isShowError());
        pEnvio.setPEnvio(this);
        // getConfig is dereferenced here, so a config must be set, or getConfig overridden, before
        // execute is called.
        Log.d("ControleReplicacao", getConfig().IPDataCenter + "-" + getConfig().Usuario + "-" + getConfig().Usuario);
        pEnvio.Executar();
    }

    public void execute(Activity activity) {
        Log.d("ControleReplicacao", "execute");
        // Same steps as execute(), but the dialog is built on the given Activity instead of this
        // controller.
        ReplicadorSincronoDialogPadrao pEnvio = new ReplicadorSincronoDialogPadrao(activity);
        pEnvio.setUnlockOrientation(false);
        pEnvio.setShowError(isShowError());
        pEnvio.setPEnvio(this);
        Log.d("ControleReplicacao", getConfig().IPDataCenter + "-" + getConfig().Usuario + "-" + getConfig().Usuario);
        pEnvio.Executar();
    }

    private boolean isShowError() {
        return mShowError;
    }

    public void setShowError(boolean showError) {
        mShowError = showError;
    }

    public void addListener(ReplicadorSincronoDialogPadrao.IOnActivityStatus pEnvio) {
        // contains compares with equals, so a listener already present is not added a second time.
        if (!mInstance.mListeners.contains(pEnvio)) {
            mInstance.mListeners.add(pEnvio);
        }
    }

    public void removeListener(ReplicadorSincronoDialogPadrao.IOnActivityStatus pEnvio) {
        if (mInstance.mListeners.size() > 0) {
            mInstance.mListeners.remove(pEnvio);
        }
    }

    @Override
    public void onError(String erro) {
        // Forwards the event to every registered listener in the order they were added; the other
        // two callbacks do the same.
        for (ReplicadorSincronoDialogPadrao.IOnActivityStatus mListener : mInstance.mListeners) {
            mListener.onError(erro);
        }
    }

    @Override
    public void onSucess() {
        for (ReplicadorSincronoDialogPadrao.IOnActivityStatus mListener : mInstance.mListeners) {
            mListener.onSucess();
        }
    }

    @Override
    public void onStartEvent() {
        for (ReplicadorSincronoDialogPadrao.IOnActivityStatus mListener : mInstance.mListeners) {
            mListener.onStartEvent();
        }
    }
}
