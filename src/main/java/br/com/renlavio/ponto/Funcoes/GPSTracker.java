/*
 * Takes a single reading in the constructor and keeps it. Providers are tried GPS first, then
 * network, stopping at the first enabled one that has a last known fix. The getters only return
 * the stored values, so a fresh position needs a new instance. canGetLocation reports that some
 * provider was enabled, not that a fix was found; with no fix the coordinates stay 0.
 */
package br.com.renlavio.ponto.Funcoes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import br.com.renlavio.ponto.R;

/**
 * Posição do aparelho pela última localização conhecida do LocationManager (GPS, senão rede).
 */
public class GPSTracker
{
    private final Context mContext;
    private boolean mCanGetLocation = false;
    private double mLatitude = 0;
    private double mLongitude = 0;

    public GPSTracker(Context context)
    {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            // Example: GPS enabled without a cached fix and network enabled with one gives the
            // network coordinates, with canGetLocation true.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
            {
                if (locationManager.isProviderEnabled(provider))
                {
                    mCanGetLocation = true;
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null)
                    {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                        break;
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            // Sem permissão de localização a posição não é lida; showSettingsAlert leva às configurações.
            mCanGetLocation = false;
        }
    }

    public boolean canGetLocation()
    {
        return mCanGetLocation;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void showSettingsAlert()
    {
        // Opens the system location settings on confirm; nothing here reads the position again
        // afterwards.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.gps_titulo)
                .setMessage(R.string.gps_mensagem)
                .setPositiveButton(R.string.gps_configuracoes,
                        (dialog, which) -> mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
