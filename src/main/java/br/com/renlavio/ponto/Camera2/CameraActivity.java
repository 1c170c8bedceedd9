/*
 * Hosts the camera fragment from the activity_camera layout and returns the photo it takes to the
 * calling activity. The listener is attached half a second after creation. On success the activity
 * sets RESULT_OK with the file's absolute path and closes. Errors are shown as messages while the
 * activity stays open.
 */
package br.com.renlavio.ponto.Camera2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Funcoes.AppBanner;
import br.com.renlavio.ponto.R;

import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import java.io.File;

public class CameraActivity extends BaseActivityPonto
{
    private CameraPhotoFragment mFragment;
    private boolean mFocus;
    /**
     * Extra key under which the caller finds the photo's absolute path in the result Intent.
     */
    public static final String FILE_ABSOLUTE_PATH = "file_absolute_path";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Chame initCamera() após um pequeno delay
        new Handler(Looper.getMainLooper()).postDelayed(this::initCamera, 500);

        AppBanner.exibirBannerDev(this); // Exibe o banner de desenvolvimento
    }


    private void initCamera()
    {
        // The fragment is found by its id in the layout, not created here.
        mFragment = (CameraPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.CameraActivity_fragCamera);
        mFragment.setListener(new CameraPhotoFragment.CameraListener()
        {
            @Override
            public void onSucess(File file)
            {
                try
                {
                    Intent intent = new Intent();
                    intent.putExtra(FILE_ABSOLUTE_PATH, file.getAbsolutePath());
                    // This extra is always sent as false from this screen.
                    intent.putExtra("batida_funcionario_ponto_execute", false);
                    CameraActivity.this.setResult(RESULT_OK, intent);
                    // setResult comes before finish, so the result reaches the caller when this
                    // activity closes.
                    CameraActivity.this.finish();
                }
                catch (Exception ex)
                {
                    MensagemView.show(CameraActivity.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                }
            }

            @Override
            public void onError(String message)
            {
                // On an error the message is shown and the activity stays open, so the user can
                // try again.
                MensagemView.show(CameraActivity.this, message, MensagemView.MensageTipo.ERRO);
            }

            @Override
            public void onSave()
            {

            }
        });

        mFocus = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_camera;
    }
}
