/*
 * Marks an activity's screen when the stored FUTURA_PONTO_AMBIENTE_DEV preference is on.
 */
package br.com.renlavio.ponto.Funcoes;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.util.br.FuncoesUteis;

public class AppBanner
{
    /**
     * In the development environment a strip along the bottom of the screen says so; elsewhere nothing is shown.
     */
    public static void exibirBannerDev(Activity activity)
    {
        if (!FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV))
        {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText(R.string.ambiente_desenvolvimento);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundResource(R.color.laranja);
        banner.setTextColor(activity.getResources().getColor(R.color.branco, null));
        // The banner is added on top of the activity's root content frame, pinned to the bottom;
        // each call adds another banner, so it belongs once per activity.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
