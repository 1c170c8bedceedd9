package futura.android.mensage.br;

// Stand-in for the maker's framework class MensagemView: a message dialog (title by type, OK button).

import android.app.AlertDialog;
import android.content.Context;

public class MensagemView
{
    public enum MensageTipo
    {
        AVISO("Aviso"), ERRO("Erro"), INFO("Informação");

        private final String titulo;

        MensageTipo(String titulo)
        {
            this.titulo = titulo;
        }
    }

    public interface OnMensageClickOK
    {
        void OnClickOK();
    }

    public static AlertDialog show(Context context, String mensagem, MensageTipo tipo)
    {
        return show(context, mensagem, tipo, null);
    }

    public static AlertDialog show(Context context, int resId, MensageTipo tipo)
    {
        return show(context, context.getString(resId), tipo, null);
    }

    /** Com onClickOK o diálogo só fecha pelo OK, que sempre o chama. */
    public static AlertDialog show(Context context, String mensagem, MensageTipo tipo, final OnMensageClickOK onClickOK)
    {
        return new AlertDialog.Builder(context)
                .setTitle(tipo.titulo)
                .setMessage(mensagem)
                .setCancelable(onClickOK == null)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (onClickOK != null)
                    {
                        onClickOK.OnClickOK();
                    }
                })
                .show();
    }
}
