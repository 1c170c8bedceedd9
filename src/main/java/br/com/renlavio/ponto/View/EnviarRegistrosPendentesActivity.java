/*
 * Lets the user send pending punch records either online through a sync run or by exporting them
 * to a text file that is shared with another app, then hands a result back to the caller. onCreate
 * creates the AdminControl, wires the three buttons and binds two text views to its pending count
 * and last replication time. The online path checks the network, then update drives a progress
 * dialog from RegistroUpdater callbacks and restarts the app once the run completes. The export
 * path encodes the exported batidas in Base64, writes them under Downloads and starts a share
 * intent chosen by Android version; when that intent returns, finishAndReturn closes the screen.
 */
package br.com.renlavio.ponto.View;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import bindroid.BindingMode;
import bindroid.converters.ToStringConverter;
import bindroid.ui.UiBinder;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.AdminControl;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.R;

import com.embarcadero.javaandroid.Base64;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.ApplicationContext;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.io.File;
import java.io.FileWriter;

public class EnviarRegistrosPendentesActivity extends BaseActivityPonto implements View.OnClickListener {
    private AdminControl mAdminControl;
    /**
     * Only assigned false, when the share intent returns; it is sent back to the caller under
     * TRAVA_BATIDA_VALUE_RETURN.
     */
    private boolean mTravarBatida;

    public static final String TRAVA_BATIDA_VALUE_RETURN="trava_ponto_registros_pendentes";

    /**
     * Request code used by both share paths, so onActivityResult can recognise the return from
     * either one.
     */
    public static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before dataBinding runs, since the binder reads its RegistrosPendentes and
        // UltimaReplicacao properties.
        mAdminControl = new AdminControl();

        iniciaComponentes();
        dataBinding();
    }

    private void iniciaComponentes() {
        findViewById(R.id.EnviaRegistrosPendentesActivity_EnviarOnline).setOnClickListener(this);
        findViewById(R.id.EnviaRegistrosPendentesActivity_CompartilharArquivo).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
    }

    private void dataBinding() {
        // ONE_WAY means the text views follow the model and edits never flow back into
        // AdminControl.
        UiBinder.bind(this, R.id.AdminActivity_NroRegistros, "Text", mAdminControl, "RegistrosPendentes", BindingMode.ONE_WAY, new ToStringConverter());
        UiBinder.bind(this, R.id.AdminActivity_DataUltimoEnvio, "Text", mAdminControl, "UltimaReplicacao", BindingMode.ONE_WAY, new ToStringConverter(Formatadores.getInstance().formatadorDataHora()));

    }
    private void enviarPontoOnline() {
        // Without a connection only a warning is shown and no sync starts.
        if (!FuncoesUteis.isConnectedToNetWork(EnviarRegistrosPendentesActivity.this)) {
            MensagemView.show(this, R.string.SemConexaoPonto, MensagemView.MensageTipo.AVISO);
            return;
        }

        update(this);
    }

    private void compartilharArquivo() {
        //Exporta as batidas, converte em Base64 e grava em arquivo para compartilhar...
        try {
            RepnBatidaDB repnBatidaDB = RepnBatidaDB.getInstance();
            String strData = Base64.encode(repnBatidaDB.exportBatida(mAdminControl.getRepn()));
            // An export that encodes to nothing produces a warning instead of an empty file.
            if (!strData.equals("")) {
                // Every '/' in the formatted date becomes '-', because a slash would be read as a
                // directory separator in the file name.
                String cNomeArquivo = Formatadores.getInstance().formataData(FuncoesUteis.getCurrentDate()).replace("/", "-") + "_batidas.txt";
                writeFileOnInternalStorage(this, cNomeArquivo , strData);
            } else {
                MensagemView.show(this, getString(R.string.nao_ha_batidas_para_exportar), MensagemView.MensageTipo.AVISO);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
        }
    }

    /**
     * Despite the name, the file goes to a folder inside the public Downloads directory, and
     * sharing starts right after the write.
     */
    public void writeFileOnInternalStorage(Context context, String sFileName, String sBody){
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "futura_ponto_batidas");
        if (!folder.exists()) {
            folder.mkdir();
        } else {
            // Only an empty folder is deleted; it is made again for the new file.
            folder.delete();
            folder.mkdir();
        }

        try {
            File exportFile = new File(folder, sFileName);
            // try-with-resources closes the writer even when write fails; the exception then
            // reaches the catch below.
            try (FileWriter writer = new FileWriter(exportFile)) {
                writer.write(sBody);
                writer.flush();
            }

            //  Se versao do Android for menor ou igual Android 6
            if (FuncoesUteis.getAndroidVersion() <= Build.VERSION_CODES.M){
                shareAPI23(exportFile.getAbsolutePath());

            } else {  //  Se versao do Android for maior ou igual Android 7
                shareAPI24(exportFile.getAbsolutePath());
            }

            // Shown after the share intent has been launched, so it appears alongside the chooser
            // or target app.
            Toast.makeText(context, getString(R.string.arquivo_salvo) + exportFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            MensagemView.show(context, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
        }
    }

    private void shareAPI23(String caminho) {
        Uri uri = Uri.fromFile(new File(caminho));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivityForResult(shareIntent, REQUEST_SHARE);
    }

    private void shareAPI24(String caminho) {
        File file = new File(caminho);
        // The authority must match the FileProvider declared for this app as the package name plus
        // ".provider", or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app read the content Uri without holding storage permission itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/*");
        // Unlike the API 23 path, the intent is wrapped in a chooser, so the user always picks the
        // target app.
        startActivityForResult(Intent.createChooser(shareIntent, "Compartilhar com..."), REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, cancel included, ends the screen, since a share target may not report
        // success.
        if (requestCode == REQUEST_SHARE) {
            mTravarBatida = false;
            finishAndReturn();
        }
    }
    public void finishAndReturn(){
        Intent intentReturn = new Intent();
        intentReturn.putExtra(TRAVA_BATIDA_VALUE_RETURN, mTravarBatida);
        // RESULT_OK is always set; the caller reads the flag from the extra to decide what to do.
        setResult(RESULT_OK, intentReturn);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.EnviaRegistrosPendentesActivity_EnviarOnline:
                enviarPontoOnline();
                break;

            case R.id.EnviaRegistrosPendentesActivity_CompartilharArquivo:
                compartilharArquivo();
                break;

            case R.id.btn_home:
                // Leaves without setting a result, so the caller gets no TRAVA_BATIDA_VALUE_RETURN
                // extra on this path.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_enviar_registros_pendentes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // mMenu comes from the base activity and is filled by the super call, so the settings item
        // can be hidden only after it.
        mMenu.findItem(R.id.menu_configuracoes).setVisible(false);

        return true;
    }

    public void update(Activity context){
        ProgressDialog prgDialog = new ProgressDialog(context);
        prgDialog.setTitle(R.string.aguarde);
        prgDialog.setMessage("Iniciando Sincronização...");
        prgDialog.setIndeterminate(false);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar runs from 0 to 7; the progress values reported by the updater fill it step by
        // step.
        prgDialog.setMax(7);
        // Not cancelable, so the user cannot dismiss it while the sync is still running.
        prgDialog.setCancelable(false);
        prgDialog.show();
        RegistroUpdater updater = new RegistroUpdater(context);
        updater.setOnProgressUpdate((progress,max,message) -> {
            prgDialog.setProgress(progress);
            prgDialog.setMessage(message);

            // Completion is detected from the callback's own max, not from the dialog's max of 7.
            if( progress >= max ){
                prgDialog.dismiss();
                updater.getRep(new RegistroUpdater.OnRepSelecionado() {
                    @Override
                    public void onSelecionado(TJSONObject repn) {

                        MensagemView.show(context, "Carga Total concluida sistema vai reiniciar", MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                            @Override
                            public void OnClickOK() {
                                // Restarts through the application context, because this activity
                                // may already be gone when OK is pressed.
                                FuncoesUteis.reiniciarApp(ApplicationContext.get());
                            }
                        });

                    }
                });

            }

        });

        // Starts the run; the progress callback must be registered before this call or early
        // updates would be lost.
        updater.getAllData(true, true);
    }
}
