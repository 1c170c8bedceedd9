package br.com.renlavio.ponto;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import servidor.ServidorPontoStub;

/** Shared test setup: the server stand-in on a free port with the app's preferences pointing at it, rows, waiting. */
public final class TestSupport
{
    /** Starts the server stand-in (seed.json) and saves dev address, token and client id as the import does. */
    public static ServidorPontoStub servidor() throws Exception
    {
        ServidorPontoStub servidor = ServidorPontoStub.iniciar(0, null);
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, true);
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, "127.0.0.1");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, servidor.getPorta());
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, "TOKENDEMO1");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, 1);
        return servidor;
    }

    /** Saves this terminal's REP (company 1) and refreshes the app's cached one. */
    public static void repn(int id)
    {
        // MainActivity syncs a registered REP at once: without the server stand-in, the dev setting points it at a closed local port.
        if (!FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV))
        {
            FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, true);
            FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, "127.0.0.1");
            FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, 1);
        }
        BaseDados.getInstance().execSQL("insert or replace into repn (_id, descricao, fk_empresa, fk_end_prestacao_servico, "
                + "mobile_batida_recon_facial, mobile_efeito_sonoro, mobile_captura_gps, mobile_tempo_contador, mobile_modo_verificacao) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { id, "REP", 1, 1, 0, 0, 0, 3, 1 });
        FuturaMobilePontoApplication.getRepnRefresh();
    }

    /** A punch of employee 2 on REP 1, saved with log = 1 as the confirmation screen does. */
    public static long batida()
    {
        ContentValues cv = new ContentValues();
        cv.put("fk_repn", 1);
        cv.put("fk_funcionario", 2);
        cv.put("fk_empresa", 1);
        cv.put("data_hora", 1700000000000L);
        cv.put("log", 1);
        return RepnBatidaDB.getInstance().insereBatida(cv);
    }

    /** Rows of `tabela`, which may end in a where clause whose values are `args`. */
    public static int conta(String tabela, String... args)
    {
        Cursor cursor = BaseDados.getInstance().select("select count(*) from " + tabela, args);
        int total = cursor.getInt(0);
        cursor.close();
        return total;
    }

    /** Runs main-looper work until the condition holds (background threads post there); fails after 10 s. */
    public static void espera(BooleanSupplier condicao) throws InterruptedException
    {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean())
        {
            if (System.currentTimeMillis() > limite)
            {
                throw new AssertionError("timeout");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** REP 1 with face punch on and a 1 s countdown; employees Ana (10) and Bia (20) of company 1, Caio (30) of company 2. */
    public static void reconhecimentoFacial()
    {
        repn(1);
        BaseDados.getInstance().execSQL("update repn set mobile_batida_recon_facial = ?, mobile_tempo_contador = ?", new Object[] { 1, 1 });
        FuturaMobilePontoApplication.getRepnRefresh();
        for (Object[] f : new Object[][] { { 10, "Ana", 1 }, { 20, "Bia", 1 }, { 30, "Caio", 2 } })
        {
            BaseDados.getInstance().execSQL("insert into cadastro_funcionario_ponto (_id, razao_social, fk_empresa, status, utiliza_ponto_mobile) "
                    + "values (?, ?, ?, ?, ?)", new Object[] { f[0], f[1], f[2], 1, 1 });
        }
    }

    /** A face drawing on a plain grey 480x640 frame: skin ellipse `largura` wide, dark eyes, red mouth; variante 0 or 1 moves them. */
    public static Bitmap rosto(int variante, int largura)
    {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 200, 200));
        float l = largura, h = largura * 1.3f, x = 240 - l / 2, y = 320 - h / 2;
        float olho = variante == 0 ? 0.3f : 0.55f, boca = variante == 0 ? 0.7f : 0.25f;
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 180, 140));
        canvas.drawOval(new RectF(x, y, x + l, y + h), paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(x + l * 0.2f, y + h * olho, x + l * 0.4f, y + h * (olho + 0.08f), paint);
        canvas.drawRect(x + l * 0.6f, y + h * olho, x + l * 0.8f, y + h * (olho + 0.08f), paint);
        paint.setColor(Color.rgb(150, 20, 20));
        canvas.drawRect(x + l * 0.3f, y + h * boca, x + l * 0.7f, y + h * (boca + 0.07f), paint);
        return bitmap;
    }

    /** The camera's frame of a bitmap as CameraX hands it to an analyzer: one RGBA_8888 plane, no rotation. */
    public static ImageProxy frame(Bitmap bitmap)
    {
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        return (ImageProxy) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[] { ImageProxy.class, ImageProxy.PlaneProxy.class, ImageInfo.class }, (proxy, metodo, args) -> {
                    switch (metodo.getName())
                    {
                        case "getWidth": return bitmap.getWidth();
                        case "getHeight": return bitmap.getHeight();
                        case "getRowStride": return bitmap.getRowBytes();
                        case "getPixelStride": return 4;
                        case "getBuffer": return pixels;
                        case "getPlanes": return new ImageProxy.PlaneProxy[] { (ImageProxy.PlaneProxy) proxy };
                        case "getImageInfo": return proxy;
                        case "getRotationDegrees": return 0;
                        default: return null;
                    }
                });
    }

    /** The face registration screen with the employee at `posicao` of its list (1 = Ana) chosen and `rosto` in front of the camera. */
    public static CadastroReconhecimentoFacialActivity cadastraRosto(int posicao, Bitmap rosto)
    {
        CadastroReconhecimentoFacialActivity activity = Robolectric.buildActivity(CadastroReconhecimentoFacialActivity.class).setup().get();
        ((android.widget.Spinner) activity.findViewById(R.id.CadastroReconhecimentoFacial_spFuncionario)).setSelection(posicao);
        activity.processaFrame(rosto);
        return activity;
    }
}
