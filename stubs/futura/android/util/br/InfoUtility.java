package futura.android.util.br;

// Stand-in for the maker's framework class InfoUtility: the device identifier (ANDROID_ID).

import android.content.Context;
import android.provider.Settings;

public class InfoUtility
{
    private final Context mContext;

    public InfoUtility(Context context)
    {
        mContext = context;
    }

    public String getDeviceID()
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
