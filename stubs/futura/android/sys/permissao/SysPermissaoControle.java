package futura.android.sys.permissao;

// Stand-in for the maker's framework class SysPermissaoControle: asks the user for runtime
// permissions and reports whether all were granted.

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public class SysPermissaoControle
{
    public interface OnPermissaoFinish
    {
        void OnSucesso();

        void OnErro();
    }

    private static int mPedidos = 0;

    public void SolicitarPermissao(Activity activity, List<String> permissoes, final OnPermissaoFinish onFinish)
    {
        List<String> faltantes = new ArrayList<>();
        for (String permissao : permissoes)
        {
            if (activity.checkSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED)
            {
                faltantes.add(permissao);
            }
        }

        if (faltantes.isEmpty())
        {
            onFinish.OnSucesso();
        }
        else if (activity instanceof ComponentActivity)
        {
            final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register("SysPermissaoControle" + (mPedidos++),
                    new ActivityResultContracts.RequestMultiplePermissions(), resultado -> {
                        launcher[0].unregister();
                        if (!resultado.isEmpty() && !resultado.containsValue(false))
                        {
                            onFinish.OnSucesso();
                        }
                        else
                        {
                            onFinish.OnErro();
                        }
                    });
            launcher[0].launch(faltantes.toArray(new String[0]));
        }
        else
        {
            onFinish.OnErro();
        }
    }
}
