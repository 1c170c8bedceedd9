/*
 * Callers set the options and the pEnvio before Executar, which needs the pEnvio both for the
 * runnable and for the dialog text. Executar wraps mStatus in a listener that the runnable calls.
 * The outcome events close the progress dialog, if any, before reaching mStatus, and every call to
 * mStatus goes through naTela. Built with an activity, mStatus stays null until setPEnvio makes
 * the pEnvio itself the receiver.
 */
package br.com.renlavio.ponto.replicador.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import futura.android.application.br.MobileApp;
import futura.android.mensage.br.MensagemView;

/**
 * Executa o envio (ReplicadorSincronoRunnable). Criado com o receptor de status, roda na thread de quem chama;
 * criado com a activity, roda numa thread com o diálogo de progresso na tela e avisa o pEnvio na thread principal.
 */
public class ReplicadorSincronoDialogPadrao
{
    /**
     * The runnable calls onStartEvent first, then onSucess or onError.
     */
    public interface IOnActivityStatus
    {
        void onError(String erro);

        void onSucess();

        void onStartEvent();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IOnActivityStatus mStatus;
    private Activity mActivity;
    private ProgressDialog mDialog;
    private int mOrientacao;
    private boolean mUnlockOrientation;
    private boolean mShowError;
    private ControleReplicacao mPEnvio;

    public ReplicadorSincronoDialogPadrao(IOnActivityStatus status)
    {
        mStatus = status;
    }

    public ReplicadorSincronoDialogPadrao(Activity activity)
    {
        mActivity = activity;
    }

    public void setUnlockOrientation(boolean unlockOrientation)
    {
        mUnlockOrientation = unlockOrientation;
    }

    public void setShowError(boolean showError)
    {
        mShowError = showError;
    }

    public void setPEnvio(ControleReplicacao pEnvio)
    {
        mPEnvio = pEnvio;
        if (mStatus == null)
        {
            // Only when no receiver was given, as with the activity constructor.
            mStatus = pEnvio;
        }
    }

    public void Executar()
    {
        ReplicadorSincronoRunnable envio = new ReplicadorSincronoRunnable(mPEnvio, new IOnActivityStatus()
        {
            @Override
            public void onError(String erro)
            {
                Activity tela = mActivity != null ? mActivity : MobileApp.getInstance().getControleActivity().getActivityAtual();
                // The error box needs setShowError(true) and a screen, and it is posted to the
                // main thread since onError may be running on the worker thread.
                if (mShowError && tela != null)
                {
                    mHandler.post(() -> MensagemView.show(tela, erro, MensagemView.MensageTipo.ERRO));
                }
                naTela(() -> { fechaDialogo(); mStatus.onError(erro); });
            }

            @Override
            public void onSucess()
            {
                naTela(() -> { fechaDialogo(); mStatus.onSucess(); });
            }

            @Override
            public void onStartEvent()
            {
                naTela(mStatus::onStartEvent);
            }
        });

        if (mActivity == null)
        {
            // With no activity, the send and every callback run on the caller's thread, and
            // Executar returns only after the send ends.
            envio.run();
            return;
        }
        // Sem liberar a orientação, a tela não gira (nem é recriada) enquanto o diálogo está aberto.
        if (!mUnlockOrientation)
        {
            mOrientacao = mActivity.getRequestedOrientation();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        // Indeterminate and not cancelable, so Back cannot close it while the send runs.
        mDialog = ProgressDialog.show(mActivity, null, mPEnvio.getMensagem(), true, false);
        new Thread(envio).start();
    }

    private void naTela(Runnable acao)
    {
        if (mActivity == null)
        {
            acao.run();
        }
        else
        {
            mHandler.post(acao);
        }
    }

    private void fechaDialogo()
    {
        // mDialog is only set in the activity path, so without an activity nothing is closed or
        // restored.
        if (mDialog != null)
        {
            mDialog.dismiss();
            if (!mUnlockOrientation)
            {
                mActivity.setRequestedOrientation(mOrientacao);
            }
        }
    }
}
