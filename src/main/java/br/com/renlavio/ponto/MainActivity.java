/*
 * Hosts the main screen, which swaps one container between a manual-entry fragment and a face
 * recognition fragment. onCreate checks setup, starts Sentry, asks for permissions, starts a
 * foreground service, sets the screen brightness and schedules a record fetch every five minutes.
 * Camera callbacks from FaceDetectionManager, the 15-second manual-mode timer and onResume decide
 * which fragment is shown. They coordinate through the static flags ativaTecladoBatidaManual and
 * isActive and the isModoBatida field. A main-thread Handler runs the delayed and repeating jobs
 * and is cleared in onDestroy, and a battery receiver registered in onResume and unregistered in
 * onPause lowers brightness as temperature rises.
 */
package br.com.renlavio.ponto;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Funcoes.ReconhecimentoFacialForegroundService;
import br.com.renlavio.ponto.ReconhecimentoFacial.FaceDetectionManager;
import br.com.renlavio.ponto.ReconhecimentoFacial.ReconhecimentoFacialFragment;
import br.com.renlavio.ponto.RegistroManual.RegistroManualFragment;
import br.com.renlavio.ponto.Token.TokenView;
import br.com.renlavio.ponto.View.ActivityRepCadastro;
import br.com.renlavio.ponto.View.ConfigEmpresaActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.usecase.ControleReconhecimentoFacialUseCase;

import com.google.android.material.snackbar.Snackbar;

import futura.android.application.br.ApplicationContext;
import futura.android.mensage.br.MensagemView;
import futura.android.sys.permissao.SysPermissaoControle;
import futura.android.util.br.FuncoesUteis;

import genericFutura.controleterminal.ControleUsoTerminalPonto;

import io.sentry.android.core.SentryAndroid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivityPonto {

    /**
     * When true, the next onResume shows the manual fragment and calls batidaManual. onExibeCamera
     * sets it false, a job posted by onResume clears it one second later, and onDestroy sets it
     * back to true for the next instance.
     */
    public static boolean ativaTecladoBatidaManual = true;
    /**
     * Static so isReboot can read it without an instance. batidaManual sets it true; onCreate and
     * onPause set it false.
     */
    private static boolean isActive = false;

    protected SysPermissaoControle mSysPermicao;


    private RegistroManualFragment mFragment = null;
    private ReconhecimentoFacialFragment mFragmentReconhecimento = null;


    /**
     * True while the 15-second manual window from onEscondeCameraComTimer runs. While it is set,
     * the camera callback postpones recognition instead of switching to the camera fragment.
     */
    private Boolean isModoBatida = false;

    private FaceDetectionManager faceDetectionManager = null;
    private ControleReconhecimentoFacialUseCase mControleReconFacial = null;
    private long INTERVALO_5_MINUTOS = 5 * 60 * 1000;
    private long INTERVALO_10_MINUTOS = 10 * 60 * 1000;
    private boolean mRunning = false;
    private Handler restartHandler = new Handler(Looper.getMainLooper());
    private android.os.CountDownTimer mTimerBatidaManual = null;

    private RegistroUpdater mUpdater = null;

    /**
     * Read once when the activity object is built. onCreate reads the same getter again into a
     * local.
     */
    private Repn mRepn = FuturaMobilePontoApplication.getRepn();

    public void onExibeCamera() {
        try {
            // The camera is stopped before the fragment swap only when face recognition is
            // enabled. Any exception is ignored, including one from a manager that was never
            // created, so the swap below still happens.
            if (mRepn.getMobileBatidaReconFacial()) {
                ativaTecladoBatidaManual = false;
                faceDetectionManager.stopMonitor();
                faceDetectionManager.stopCamera(null);
            }
        } catch (Exception e) {
            // Tratar erro se necessário
        }

        showFragment("mFragmentReconhecimento", mFragmentReconhecimento, R.id.fragment_container);
    }

    public  void onEscondeCamera() {
        showFragment("mFragment", mFragment, R.id.fragment_container);
    }

    public  void onEscondeCameraComTimer() {
        // Set before the fragment swap so that a camera-active callback arriving now postpones
        // recognition instead of pulling the camera back.
        isModoBatida = true;
        showFragment("mFragment", mFragment, R.id.fragment_container);

        // Inicia o Timer de 15 segundos; um timer anterior ainda em curso é cancelado
        if (mTimerBatidaManual != null) {
            mTimerBatidaManual.cancel();
        }
        // The timer runs for 15000 ms and ticks every 1000 ms, so onTick logs about 14, 13, … down
        // to 0 seconds remaining.
        mTimerBatidaManual = new android.os.CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Log opcional: atualizar um contador na tela se quiser
                Log.d("Timer", "Segundos restantes: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // Garante a execução na Thread Principal
                runOnUiThread(() -> {


                    // Leaving manual mode re-enables the camera callback path. The recognition
                    // restart is removed before it is posted, so only one copy is pending, and it
                    // fires 300 ms later.
                    isModoBatida = false;
                    try{
                        findViewById(R.id.MainActivity_tvBatidaManual).setVisibility(View.GONE);
                        restartHandler.removeCallbacks(ativaReconhecimento);
                        restartHandler.postDelayed(ativaReconhecimento, 300);

                    }catch (Exception e){

                    }


                });
            }
        }.start();


        Handler handler = new Handler(Looper.getMainLooper());

        // Executa após 1 segundo
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Ponto", "Executando ação agendada!");
                //Ativa o componente
                findViewById(R.id.MainActivity_tvBatidaManual).setVisibility(View.VISIBLE);
            }
        }, 1000); // 1000 milissegundos = 1 segundo
    }

    // Auxiliar para reduzir repetição de código 
    public void showFragment(String tag, Fragment fragment, int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);

        // The transaction runs only when no added fragment carries the tag. Calling it again for
        // the fragment already on screen does nothing.
        if (f == null || !f.isAdded()) {

            // The four animation resources follow the library's order: enter, exit, popEnter,
            // popExit. Only the first two apply, because the transaction is never added to the
            // back stack.
            FragmentTransaction ft = fm.beginTransaction()
                    .setCustomAnimations(
                            R.anim.stay_still,  // NENHUMA animação para entrada (evita flash branco)
                            R.anim.fade_out,    // Fragment Antigo: sai suavemente diminuindo a opacidade
                            R.anim.fade_in,     // Fragment Novo (este): entra suavemente aumentando a opacidade
                            R.anim.stay_still   // Evita animação de retorno indesejada
                    );

            ft.replace(containerId, fragment, tag);
            ft.commit();
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {


        super.onCreate(bundle);

        Repn _repn = FuturaMobilePontoApplication.getRepn();
        // This check can launch setup screens, but onCreate keeps going after it.
        VerificaRepn();
        ativaTecladoBatidaManual = true;
        isActive = false;
        mSysPermicao = new SysPermissaoControle();


        // formatarVersao keeps three numeric parts. The first four characters of the result must
        // be digits, because they are parsed as an int and any other text makes parseInt throw
        // here.
        String   versaoSentry = formatarVersao("2026.04.06.1640102962", 3);
        int      releaseVersion = Integer.parseInt(versaoSentry.substring(0, 4));
        // Sentry is set up only when that four-digit prefix is something other than 2099.
        if (releaseVersion != 2099) {
            // Iniciando o Sentry com configurações personalizadas.
            SentryAndroid.init(this, options -> {
                options.setDsn("https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID");
                options.setTracesSampleRate(0.001);      // 0.1% das sessões com métricas de performance
                options.setProfilesSampleRate(0.001);
                options.setRelease(versaoSentry);
                options.setEnvironment("production");
                // Every event sent gets a Token tag holding the import token from shared
                // preferences.
                options.setBeforeSend((event, hint) -> {
                    String token = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN);
                    event.setTag("Token", token);

                    if (releaseVersion != 2099) {
                        return event;
                    }
                    return null;
                });

            });
        }

        // Solicitação de Permicao de notificação
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPostNotificationPermission();
        }

        startToolBar();

        mFragment = new RegistroManualFragment();
        mFragmentReconhecimento = new ReconhecimentoFacialFragment();

        // Solicita o acesso a camera
        if (_repn.getMobileBatidaReconFacial()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The launcher is registered here because registerForActivityResult must be called
                // before the activity is started. A grant starts the camera watch, which the resume
                // before it could not; a denial only shows a message.
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        isGranted -> {
                            if (!isGranted) {
                                Snackbar.make(findViewById(android.R.id.content),
                                        "Permissão para a câmera negada",
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                onCameraGerenciamento();
                            }
                        }).launch(Manifest.permission.CAMERA);
            }
        }

        // Mantém o teclado oculto ao iniciar.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // Inicia o serviço de monitoramento da camera.
        Intent serviceIntent = new Intent(MainActivity.this,
                ReconhecimentoFacialForegroundService.class);
        // The service is started on every creation of the activity, including the recreation done
        // by reStart.
        ContextCompat.startForegroundService(MainActivity.this, serviceIntent);


        // Tratando proteção termica, ajustando o brilho da tela pelo codigo
        if (!android.provider.Settings.System.canWrite(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            ajustarBrilho(180);
        }

        // Records are fetched at once and then every five minutes through atualizaRegistros. That
        // job re-posts itself until onDestroy clears the handler.
        if (_repn.getId()!=0){
            if (mUpdater == null) {
                mUpdater = new RegistroUpdater(this, false);
            }

            Log.d("MainActivity", "mUpdater - Logado busca de registros");

            mUpdater.getAllData();
            restartHandler.postDelayed(atualizaRegistros, INTERVALO_5_MINUTOS);
        }

    }

    public void requestPostNotificationPermission() {
        List<String> Permicoes = new ArrayList<>();
        Permicoes.add(Manifest.permission.POST_NOTIFICATIONS);
        // Both callbacks are empty, so the outcome of the request does not change anything here.
        mSysPermicao.SolicitarPermissao(this, Permicoes, new SysPermissaoControle.OnPermissaoFinish() {
            @Override
            public void OnSucesso() {
            }

            @Override
            public void OnErro() {
            }
        });
    }

    public String formatarVersao(String buildVersionName, int numeroPartes) {
        // Divide a string em partes usando o ponto como delimitador
        List<String> partes = Arrays.asList(buildVersionName.split("\\."));

        // Pega apenas as primeiras 'numeroPartes' elementos
        List<String> partesConvertidas = partes.size() > numeroPartes
                ? partes.subList(0, numeroPartes)
                : partes;

        List<String> parteLimpa = new ArrayList<>();

        for (String parte : partesConvertidas) {
            // Converte String para Inteiro e depois de volta para String
            // Isso transforma "178" em "178", mas transforma "0242" em "242"
            int valorNumerico = Integer.parseInt(parte);
            parteLimpa.add(String.valueOf(valorNumerico));
        }

        // Junta a lista de partes limpas com o separador "."
        return String.join(".", parteLimpa);
    }




    /**
     * Sets the legacy visibility flags and also uses WindowInsetsControllerCompat, so the system
     * bars are hidden on old and new APIs alike. A swipe brings the bars back for a short time.
     */
    private void enableImmersiveMode() {
        // 1. Configuração dos flags tradicionais para compatibilidade máxima
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Esconde a barra inferior
                        | View.SYSTEM_UI_FLAG_FULLSCREEN     // Esconde a barra de status
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Gestos para mostrar temporariamente
        );

        // 2. Definindo o estado conforme a documentação moderna
        // Isso permite que o app desenhe por trás das barras e esconde-as
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        // Oculta todas as barras do sistema (status e navigation)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());

        // Define o comportamento para que elas apareçam via swipe e desapareçam sozinhas
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The manual fragment is shown first, and batidaManual runs 300 ms later, after the
        // fragment transaction has had time to run.
        if (ativaTecladoBatidaManual){
            onEscondeCamera();
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                batidaManual();
            }, 300);

        }

        // One second after any resume the flag is false, so later resumes keep the current screen
        // unless onDestroy resets the flag.
        new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (ativaTecladoBatidaManual) {
                ativaTecladoBatidaManual = false;
            }
        }, 1000);

        Long timestamp = FuturaMobilePontoApplication.DataHoraAbertura;
        // If the application stored no opening time, the current time is shown instead.
        long timeMillis = (timestamp != null) ? timestamp : System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String dataFormatada = sdf.format(new Date(timeMillis));

        String DataMostrar = " ( sistema abriu : " + dataFormatada + ")";


        TextView tvInfo = findViewById(R.id.main_tv_footer_info);
        String _versao = "2026.03.13";
        tvInfo.setText(_versao + " - " + DataMostrar);




        // Temperatura
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
        // temperature right away. It must stay paired with the unregister call in onPause.
        registerReceiver(monitorTemperatura, ifilter);
    }


    public void batidaManual(){

        //Ativa o componente
        isActive = true;
        // A null mControleReconFacial marks the first call in this instance. Only then is the use
        // case created and started with true; later calls pass false.
        boolean _primeiraEntrada=true;

        if(mControleReconFacial!=null){
            _primeiraEntrada = false;
        }

        // The two blocks catch their own errors, so a failed camera setup still lets immersive
        // mode and keyboard hiding run.
        try {
            if (mRepn.getMobileBatidaReconFacial()) {
                if (_primeiraEntrada) {
                    mControleReconFacial = new ControleReconhecimentoFacialUseCase();
                }
                BuscaFuncionarioRecFacial(_primeiraEntrada);
                onCameraGerenciamento();
            }

        }  catch (Exception e) {
            Log.e("MainActivity", "1 - batidaManual - Erro ao tentar ativar", e);
        }

        try {

            enableImmersiveMode();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }  catch (Exception e) {
            Log.e("MainActivity", "2 - batidaManual - Erro ao tentar ativar", e);
        }
    }

    private void VerificaRepn() {
        // Until the import flag is set in preferences, the token screen is opened. Once it is set,
        // terminal usage is checked with the stored client id and environment flag.
        if (!FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO)) {
            startActivity(new Intent(MainActivity.this, TokenView.class));
        } else {

            ControleUsoTerminalPonto controleUso = new ControleUsoTerminalPonto("limite_dispositivo_atingido", ApplicationContext.get(), FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID), FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV));
            controleUso.validaUsoTerminal();
        }
        try {
            Log.d("teste", String.valueOf(mRepn.getId()));
            // A missing or zero repn id opens registration with request code 6. Otherwise a
            // missing or zero company opens company setup with request code 4, which
            // onActivityResult answers.
            if (mRepn.getId() == null || mRepn.getId() == 0) {
                startActivityForResult(new Intent(this, ActivityRepCadastro.class), 6);
            } else {
                if ((mRepn.getEmpresaInteger() == null) || (mRepn.getEmpresaInteger() == 0)) {
                    startActivityForResult(new Intent(this, ConfigEmpresaActivity.class), 4);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled. After company setup, the app restarts once the user
        // accepts the notice.
        if (requestCode == 4) {
            MensagemView.show(this, "O sistema será reiniciado!", MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                @Override
                public void OnClickOK() {
                    FuncoesUteis.reiniciarApp(ApplicationContext.get());
                }
            });
        }
    }

    public void onStopCamera() {
        // When recognition is enabled, faceDetectionManager must already exist, because it is used
        // here without a null check.
        if (mRepn.getMobileBatidaReconFacial()) {
            faceDetectionManager.stopMonitor();
            faceDetectionManager.stopCamera(null);
        }
    }

    @Override
    public void onModoAdmin() {
        super.onModoAdmin();
        if (mFragment!=null){
            mFragment.onModoAdmin();
        }
    }

    @Override
    public void onModoComprovante() {
        super.onModoComprovante();
        if (mFragment!=null) {
            mFragment.onModoComprovante();
        }
    }

    @Override
    protected void onPause() {
        // The pending recognition restart is removed with the camera, so it cannot start the
        // camera again while the activity is paused.
        if (mRepn.getMobileBatidaReconFacial()) {
            if (faceDetectionManager != null) {
                faceDetectionManager.stopMonitor();
                faceDetectionManager.stopCamera(null);
                restartHandler.removeCallbacks(ativaReconhecimento);
            }
        }
        isActive = false;
        // Unregistering matches the registration in onResume. Android throws if the receiver is
        // not registered.
        unregisterReceiver(monitorTemperatura);
        super.onPause();
    }

    /**
     * The periodic record and face fetches repost themselves, so they are removed with the instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending job on this handler: the record and face fetches, and
        // any ativaReconhecimento restart.
        restartHandler.removeCallbacksAndMessages(null);
        ativaTecladoBatidaManual = true;
    }

    /**
     * Removing the pending fetch before posting keeps repeated calls from batidaManual from
     * stacking extra copies of the five-minute job.
     */
    protected void BuscaFuncionarioRecFacial(boolean iniciar){
        mControleReconFacial.inicializarReconhecimento(iniciar);
        restartHandler.removeCallbacks(buscaFuncionarioRunnable);
        restartHandler.postDelayed(buscaFuncionarioRunnable, INTERVALO_5_MINUTOS);
    }

    public void onCameraGerenciamento() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The manager is created once. Later calls only restart its monitor and start the
            // camera 300 ms after that.
            if (faceDetectionManager == null) {
                faceDetectionManager = new FaceDetectionManager(this, this,
                        cameraAtiva -> {
                            // When the camera is active, the recognition fragment is shown only
                            // outside admin, receipt and manual modes. Otherwise a retry is posted
                            // for three seconds later, replacing any retry already pending.
                            if (cameraAtiva) {
                                if ( !MainActivity.this.isModoAdmin()
                                        && !MainActivity.this.isModoComprovante() && !isModoBatida) {
                                    MainActivity.this.onExibeCamera();
                                }else{
                                    restartHandler.removeCallbacks(ativaReconhecimento);
                                    restartHandler.postDelayed(ativaReconhecimento, 3000);
                                }
                            }
                            return null;
                        }, cameraTravada -> {
                            // When the manager reports a locked camera, the fragments and manager
                            // are torn down and the activity is recreated.
                            if (cameraTravada) {
                                reStart();
                            }
                            return null;
                        });

            } else {
                faceDetectionManager.startMonitor();
                new Handler(Looper.getMainLooper()).postDelayed(() -> faceDetectionManager.startCamera(), 300);

            }
        }
    }

    /**
     * Verifica se a atividade e o fragmento estão ativos para operação
     */
    public static boolean isReboot() {

        // True only while batidaManual has run and no onPause has followed, neither admin nor
        // receipt mode is on, and the manual fragment reports itself active.
        return isActive
                && !isModoAdmin()
                && !isModoComprovante()
                && RegistroManualFragment.Companion.isFragActive();
    }

    private Runnable ativaReconhecimento = new Runnable(){
        @Override
        public void run() {
            // If the manager has not been created yet, the call throws, and the error is only
            // logged.
            try {
                faceDetectionManager.startMonitor();
                faceDetectionManager.startCamera();
            }catch (Exception e){
                Log.e("ativaReconhecimento","Erro ao tentar ativar", e);
            }
        };
    };

    // Criamos a Runnable (a "lógica" que queremos executar)
    private final Runnable buscaFuncionarioRunnable = new Runnable() {
        @Override
        public void run() {
            // O que queremos executar:
            BuscaFuncionarioRecFacial(false);

            // Reagendamos para rodar novamente após o mesmo intervalo
            restartHandler.postDelayed(this, INTERVALO_5_MINUTOS);
        }
    };

    // Runnable para o serviço de update de registros
    private final Runnable atualizaRegistros = new Runnable() {
        @Override
        public void run() {
            // Executa o serviço carregando dados do server
            mUpdater.getAllData();

            // Reagenda a próxima execução
            restartHandler.postDelayed(this, INTERVALO_5_MINUTOS);
        }
    };


    public void reStart() {


        // commitNow removes the fragments at once, before the fields are nulled and the manager is
        // destroyed. Nulling the fields leaves them to be rebuilt by the next onCreate.
        if (mFragmentReconhecimento != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .remove(mFragmentReconhecimento)
                    .commitNow();
            mFragmentReconhecimento = null;
        }

        // Remove o fragmento do container
        if (mFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .remove(mFragment)
                    .commitNow();
            mFragment = null;
        }

        // Certifique-se de que o monitor parou antes de destruir o manager
        if (faceDetectionManager != null) {
            faceDetectionManager.stopMonitor();
            faceDetectionManager.destroy();
            faceDetectionManager = null;
        }


        Toast.makeText(MainActivity.this, "Camera travou - Reiniciando App", Toast.LENGTH_SHORT).show();
        // After two seconds the activity finishes and starts again with its own intent.
        // overridePendingTransition(0, 0) around both calls keeps the swap from animating.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                // Método elegante e rápido para reiniciar a activity
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // Opcional: remove animação
                finish();
                overridePendingTransition(0, 0); // Garante fluidez sem piscar
                startActivity(intent);
                overridePendingTransition(0, 0); 
            }
        }, 2000);



    }


    //TERMICO
    private BroadcastReceiver monitorTemperatura = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 'temperature' vem em décimos de grau (ex: 250 = 25.0°C)
            int temp = intent.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, so 475 becomes 47.5. A missing extra reads as 0,
            // which is 0.0 °C and restores brightness 180.
            float celsius = temp / 10f;

            Log.d("TERMAL", "Temperatura atual: " + celsius + "°C");

            // Lógica de Proteção
            tratarTemperatura(celsius);
        }
    };

    private void tratarTemperatura(float temp) {
        // Thresholds are checked from highest to lowest: 50 °C or more gives 40, 45 °C or more
        // gives 128, and below 40 °C gives 180. From 40 °C up to just under 45 °C, for example 42
        // °C, brightness is left as it was, so it does not flip back and forth near one threshold.
        if (temp >= 50.0) {
            // NÍVEL CRÍTICO: baixa o brilho para reduzir o aquecimento
            ajustarBrilho(40);
            Log.e("PROTECAO_TERMICA", "Temperatura Crítica! Baixando brilho ao máximo.");
            Toast.makeText(this, "PROTECAO_TERMICA - Temperatura Crítica! Baixando brilho ao máximo.", Toast.LENGTH_LONG).show();
        } else if (temp >= 45.0) {
            // NÍVEL ALTO: Diminuir o brilho da interface
            ajustarBrilho(128);
            Log.w("PROTECAO_TERMICA", "Temperatura Elevada. Reduzindo brilho para esfriar.");
            Toast.makeText(this, "PROTECAO_TERMIC - Temperatura Elevada. Reduzindo brilho para esfriar.", Toast.LENGTH_LONG).show();
        } else if (temp < 40.0) {
            // TEMPERATURA IDEAL: Restaurar brilho confortável
            ajustarBrilho(180);
        }
    }

    public void ajustarBrilho(int brilho) { // brilho de 0 a 255
        // The request is clamped to 0–255 first, so 300 becomes 255 and -5 becomes 0.
        int valor = Math.max(0, Math.min(brilho, 255));
        // Writing the system setting needs the write-settings access checked in onCreate. Without
        // it the call throws, the window is not changed, and the error is only logged.
        try {
            // Define o valor no sistema global (persistente)
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, valor);

            // Define o brilho na janela atual (imediato)
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window takes a 0–1 fraction, so 180 gives about 0.706 and 40 gives about 0.157.
            lp.screenBrightness = valor / 255f;
            getWindow().setAttributes(lp);

            Log.d("TOTEM_POWER", "Brilho adjusted para: " + valor);
        } catch (Exception e) {
            Log.e("TOTEM_POWER", "Erro ao ajustar brilho", e);
        }
    }



    @Override
    public int getLayoutId() {
        return R.layout.main_activity;
    }
}
