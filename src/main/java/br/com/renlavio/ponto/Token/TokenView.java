/*
 * Two buttons drive the screen, and each first writes the development-server fields to
 * preferences, so anything started afterwards reads what is on screen. The network work runs on
 * plain threads and hands its result back through runOnUiThread, so views and dialogs are only
 * touched on the main thread. A failed validation shows the exception text and leaves the import
 * keys as they were. A good one runs importa, whose data load reports progress into mStatus and
 * offers the restart after its final step.
 */
package br.com.renlavio.ponto.Token;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Funcoes.WebServiceLocalPonto;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.DSRESTConnection;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

/**
 * Importação do terminal: o servidor valida o token e devolve o cliente; token, cliente e a marca de
 * importação são gravados, os dados do cliente carregados e o app reiniciado (a nova MainActivity
 * valida o uso do terminal). Também grava o ambiente de desenvolvimento (servidor local) e testa a
 * conexão com ele.
 */
public class TokenView extends BaseActivityPonto
{
    private EditText mToken;
    /**
     * With mIpLocal and mPortaLocal it mirrors the development-server preferences: onCreate fills
     * them and salvaAmbiente writes them back.
     */
    private CheckBox mAmbienteDev;
    private EditText mIpLocal;
    private EditText mPortaLocal;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mToken = findViewById(R.id.TokenView_Token);
        mAmbienteDev = findViewById(R.id.TokenView_AmbienteDev);
        mIpLocal = findViewById(R.id.TokenView_IpLocal);
        mPortaLocal = findViewById(R.id.TokenView_PortaLocal);
        mStatus = findViewById(R.id.TokenView_Status);

        mAmbienteDev.setChecked(FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV));
        mIpLocal.setText(FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL));
        mPortaLocal.setText(String.valueOf(FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL)));

        findViewById(R.id.TokenView_Validar).setOnClickListener(v -> validaToken());
        findViewById(R.id.TokenView_TestarConexao).setOnClickListener(v -> testarConexao());
    }

    private void salvaAmbiente()
    {
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, mAmbienteDev.isChecked());
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, mIpLocal.getText().toString());
        // The leading "0" lets an empty field parse as 0 instead of throwing, and "8080" becomes
        // "08080", still 8080; non-digit text or a value past the int range still throws
        // NumberFormatException.
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, Integer.valueOf("0" + mPortaLocal.getText()));
    }

    private void testarConexao()
    {
        salvaAmbiente();
        // Network calls are not allowed on the main thread, so the check runs on its own thread.
        new Thread(() -> {
            boolean conectado = WebServiceLocalPonto.tentarConexao();
            runOnUiThread(() -> mStatus.setText(conectado ? R.string.conexao_ok : R.string.conexao_falhou));
        }).start();
    }

    /** Servidor (MobileApp.getServidorIP/Port) valida o token com usuário e senha iguais ao token, como em getConfig. */
    private void validaToken()
    {
        salvaAmbiente();
        // Trimmed so stray spaces from typing are not sent as part of the credentials.
        String token = mToken.getText().toString().trim();
        new Thread(() -> {
            try
            {
                DSRESTConnection connection = new DSRESTConnection();
                connection.setProtocol("http");
                connection.setHost(MobileApp.getInstance().getServidorIP());
                connection.setPort(MobileApp.getInstance().getServidorPort());
                connection.setUserName(token);
                connection.setPassword(token);
                // Timeout in milliseconds, so 15 seconds.
                connection.setConnectionTimeout(15000);

                // Any exception from the connection or the call jumps to the catch, so importa
                // never runs and nothing of the import is stored.
                int clienteId = new DSProxyPonto.TfOtr_ServerMethodsPonto(connection).ValidaToken(token);
                runOnUiThread(() -> importa(token, clienteId));
            }
            catch (Exception e)
            {
                runOnUiThread(() -> MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO));
            }
        }).start();
    }

    private void importa(String token, int clienteId)
    {
        // Token, client id and the import flag are stored before the load starts, so they stay set
        // even if the load later fails.
        FuncoesUteis.setStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, token);
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, clienteId);
        FuncoesUteis.setBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);

        RegistroUpdater updater = new RegistroUpdater(this);
        updater.setOnProgressUpdate((progress, max, message) -> {
            mStatus.setText(message);
            // Only the step where progress reaches max, such as 7 of 7, shows the notice, and the
            // restart runs from its callback when the message is confirmed.
            if (progress >= max)
            {
                MensagemView.show(this, "O sistema será reiniciado!", MensagemView.MensageTipo.AVISO,
                        () -> FuncoesUteis.reiniciarApp(ApplicationContext.get()));
            }
        });
        updater.getAllData(true, true);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_token;
    }
}
