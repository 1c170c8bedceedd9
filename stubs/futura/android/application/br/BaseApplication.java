package futura.android.application.br;

// Stand-in for the maker's framework class BaseApplication: the Application base the app extends.

public abstract class BaseApplication extends MobileApp
{
}
