/*
 * Checks whether the local server answers. It opens a DSRESTConnection with the host and port
 * saved in preferences, logs in with fixed values and the device ID, and calls EchoString. It
 * returns true if the call completes and false on any exception.
 */
package br.com.renlavio.ponto.Funcoes;

import br.com.renlavio.ponto.constantes.ConstantesPonto;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.DSRESTConnection;

import futura.android.application.br.ApplicationContext;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

public class WebServiceLocalPonto
{
    public static boolean tentarConexao()
    {
        try
        {
            DSRESTConnection connection = new DSRESTConnection();

            connection.setHost(FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL));
            connection.setPort(FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL));
            connection.setUserName("1@YOUR_SECRET");
            // The password is built from this device's ID plus a fixed suffix.
            connection.setPassword(new InfoUtility(ApplicationContext.get()).getDeviceID() + "@" + "YOUR_SECRET");

            DSProxyPonto.TfOtr_ServerMethodsPonto fLocalServerMethods =
                    new DSProxyPonto.TfOtr_ServerMethodsPonto(connection);

            // The echoed value is ignored; only whether the call throws decides the result.
            fLocalServerMethods.EchoString("Teste");

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
