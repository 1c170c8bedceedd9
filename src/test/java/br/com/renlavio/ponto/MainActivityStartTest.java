/*
 * Checks what a fresh app start leaves behind under Robolectric with native graphics: the database
 * schema, with its empty tables and its trigger count, and MainActivity's first screen. The second
 * test builds MainActivity through its full lifecycle and advances the main looper by half a
 * second. It then checks the hosted fragment and the footer text. Finally it renders the decor
 * view to a PNG under target and prints every visible text by walking the view tree.
 */
package br.com.renlavio.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.renlavio.ponto.RegistroManual.RegistroManualFragment;

import futura.android.basedados.br.BaseDados;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start as the launcher makes it (README's start command): application first, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest
{
    @Test
    public void esquemaCriadoNaAberturaDoApp()
    {
        // Each listed table must hold zero rows; passing the table name as the assertion message
        // names the one that fails.
        for (String tabela : new String[] { "repn", "repn_batida", "change", "cadastro_funcionario_ponto",
                "cadastro_func_recon_facial", "cadastro_ponto_empresa", "cadastro_ponto_endereco" })
        {
            assertEquals(tabela, 0, TestSupport.conta(tabela));
        }
        // conta appends its first argument after "select count(*) from" and binds "trigger" to the
        // placeholder, so this counts trigger rows in sqlite_master; the schema must create
        // exactly eight.
        assertEquals(8, TestSupport.conta("sqlite_master where type = ?", "trigger"));
    }

    @Test
    public void telaPrincipalMostraBatidaManualERodape() throws Exception
    {
        // Saves REP 1 and refreshes the app's cached copy before the activity is built.
        TestSupport.repn(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by 500 ms so posted and delayed startup work runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RegistroManualFragment);
        String rodape = ((TextView) activity.findViewById(R.id.main_tv_footer_info)).getText().toString();
        // The footer must be a fixed prefix followed by the start moment: two-digit day, month,
        // hour, minute and second and a four-digit year; the double space after the dash is part
        // of the expected text.
        assertTrue(rodape, rodape.matches("2026\\.03\\.13 -  \\( sistema abriu : \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\)"));

        View tela = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 480x800 gives the drawing a fixed size, independent
        // of the display Robolectric reports.
        tela.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tela.layout(0, 0, 480, 800);
        Bitmap imagem = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(imagem));
        // Creates the target directory when it is missing, since FileOutputStream does not create
        // parent directories.
        new File("target").mkdirs();
        try (FileOutputStream saida = new FileOutputStream(new File("target/tela-principal.png")))
        {
            // The quality value has no effect for PNG, which is lossless.
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        imprimeTextos(tela);
    }

    /**
     * Depth-first walk that prints each visible TextView's text, or its hint when the text is
     * empty, so an empty EditText still shows its hint. A view that is not VISIBLE returns at
     * once, so its whole subtree is skipped.
     */
    private static void imprimeTextos(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView texto = (TextView) view;
            CharSequence visivel = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if (visivel != null && visivel.length() > 0)
            {
                System.out.println("[tela] " + visivel);
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                imprimeTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
