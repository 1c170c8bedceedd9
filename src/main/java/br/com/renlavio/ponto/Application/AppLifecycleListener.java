package br.com.renlavio.ponto.Application;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Observes the whole process: logs when the app comes to the foreground and when it goes to the background.
 */
public class AppLifecycleListener implements LifecycleEventObserver
{
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event)
    {
        if (event == Lifecycle.Event.ON_START)
        {
            Log.d("AppLifecycleListener", "App em primeiro plano");
        }
        else if (event == Lifecycle.Event.ON_STOP)
        {
            Log.d("AppLifecycleListener", "App em segundo plano");
        }
    }
}
