package br.com.renlavio.ponto.Funcoes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import br.com.renlavio.ponto.R;

/**
 * Serviço em primeiro plano que mantém o app vivo enquanto a câmera vigia: só a notificação fixa.
 */
public class ReconhecimentoFacialForegroundService extends Service
{
    private static final String CANAL_ID = "reconhecimento_facial";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Android exige startForeground logo após startForegroundService; o canal existe a partir do Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel canal = new NotificationChannel(CANAL_ID, getString(R.string.reconhecimento_facial_canal),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(canal);
        }

        startForeground(1, new NotificationCompat.Builder(this, CANAL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.reconhecimento_facial_ativo))
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
