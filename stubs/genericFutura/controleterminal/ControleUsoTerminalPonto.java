package genericFutura.controleterminal;

// Stand-in for the maker's terminal-licence check ControleUsoTerminalPonto: this stand-in always
// refuses the terminal. It shows the message named nomeMensagem on the current activity and the
// OK button closes the app's activities. No key, setting or date lets it pass.

import android.app.Activity;
import android.content.Context;

import futura.android.application.br.MobileApp;
import futura.android.mensage.br.MensagemView;

public class ControleUsoTerminalPonto
{
    private final String mNomeMensagem;
    private final Context mContext;

    public ControleUsoTerminalPonto(String nomeMensagem, Context context, Integer clienteId, boolean dev)
    {
        mNomeMensagem = nomeMensagem;
        mContext = context;
    }

    public void validaUsoTerminal()
    {
        final Activity activity = MobileApp.getInstance().getControleActivity().getActivityAtual();
        int resId = mContext.getResources().getIdentifier(mNomeMensagem, "string", mContext.getPackageName());
        MensagemView.show(activity, mContext.getString(resId), MensagemView.MensageTipo.ERRO, activity::finishAffinity);
    }
}
