package futura.android.controle;

// Stand-in for the maker's framework class ControleActivity: follows the live activities and
// tells which one is current (the last created or resumed that is not destroyed).

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

public class ControleActivity implements Application.ActivityLifecycleCallbacks
{
    private final ArrayList<Activity> mActivities = new ArrayList<>();

    public Activity getActivityAtual()
    {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    private void setAtual(Activity activity)
    {
        mActivities.remove(activity);
        mActivities.add(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        setAtual(activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        setAtual(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        mActivities.remove(activity);
    }
}
