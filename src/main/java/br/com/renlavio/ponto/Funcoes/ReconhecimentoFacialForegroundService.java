package br.com.renlavio.ponto.Funcoes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON
public class ReconhecimentoFacialForegroundService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
