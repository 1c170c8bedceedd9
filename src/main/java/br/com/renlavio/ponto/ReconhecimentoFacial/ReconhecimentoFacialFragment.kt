/*
 * Runs the front-camera clock-in screen: a CameraX preview plus an RGBA analysis stream whose
 * frames are throttled, turned into a bitmap by the shared preprocessor and handed to analyzeFrame
 * on the fragment's lifecycle scope. A recognized person reaches processRecognizedFace, which
 * loads the employee, company and service-address records, checks that the employee belongs to the
 * configured company and may clock in from mobile, then opens ConfirmacaoBatidaActivity with the
 * punch data. startCamera, stopCamera and the analyzer share the flags isCameraActive,
 * isProcessing and ishandlerCameraActive, and a watchdog checks every 10 seconds that frames still
 * arrive, restarting the camera if not. onStart binds the preview and overlay views, onResume
 * starts the camera 300 ms later, and onPause and onDestroyView stop it, with
 * MainActivity.ativaTecladoBatidaManual making onStart and onResume skip the camera.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.Manifest
import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.Funcoes.GPSTracker
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity

import com.google.android.material.button.MaterialButton
import com.google.common.util.concurrent.ListenableFuture

import futura.android.mensage.br.MensagemView

import genericFutura.model.geral.CadastroEndereco

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Many members are internal so other code in the module, such as analyzeFrame and focusOnFaceAt,
 * which receives this fragment, can read and update the recognition state kept here.
 */
class ReconhecimentoFacialFragment : Fragment() {

    /**
     * Orientation captured in onCreate and used to lock the activity to it; onDestroyView sets the
     * activity back to SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private var savedOrientation: Int? = null
    /**
     * The factory receives this fragment; the view model holds the Repn and the service-address id
     * that exibirInfoEmpresa fills.
     */
    internal val viewModel: ReconhecimentoFacialViewModel by viewModels {
        ReconhecimentoFacialViewModelFactory(this)
    }
    private lateinit var previewView: PreviewView
    private lateinit var soundPool: SoundPool
    /**
     * Sound ids returned by soundPool.load in onCreate: soundBeep for each countdown tick,
     * soundCamera once a punch is accepted.
     */
    private var soundBeep: Int = 0
    private var soundCamera: Int = 0
    /**
     * Countdown ticks beep only while this is true; processRecognizedFace sets it false so ticks
     * after an accepted punch stay silent, and onViewCreated sets it back to true.
     */
    private var useContador: Boolean = true
    /**
     * The analyzer is registered on this executor, so it runs off the main thread and every UI
     * call from it goes through runOnUiThread.
     */
    private var cameraExecutor: ExecutorService = CameraResourceShared.cameraExecutor
    private lateinit var mRepn: Repn
    /**
     * Set by processRecognizedFace from the loaded address record and sent in the bundle; it keeps
     * its previous value, 0 at first, when the company id is null or 0.
     */
    private var mEndPrestacaoServicoID = 0
    /**
     * Provider and future are cached: startCamera builds them only while the future is null, and
     * stopCamera nulls them so the next start fetches them again and re-registers monitorarCamera.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    internal val preprocessor = OptimizedFacePreprocessor.getInstance()
    private var cameraSelector: CameraSelector? = null
    private val handler = Handler(Looper.getMainLooper())
    private var cameraFacing = 0
    /**
     * Passed back into rotateImageProxyToBitmap with each frame and replaced by what it returns.
     */
    internal var frameBitmap: Bitmap? = null
    private lateinit var boundingBoxOverlay: BoundingBoxOverlay
    internal var boundingBoxTransform: Matrix = Matrix()
    /**
     * Reset to false each time startCamera begins a bind, so the transform is treated as unset for
     * the new stream.
     */
    internal var isBoundingBoxTransformedInitialized = false
    internal var lastFaceDetectedTime = System.currentTimeMillis()
    /**
     * Overwritten in onCreateView from the Repn setting (0 to 5000 ms); it also sets how long
     * startCountdown runs.
     */
    internal var FACE_DETECTION_TIMEOUT = 1000L
    internal var isCameraActive = false
    internal var ishandlerCameraActive = false
    internal var isCountdownRunning = false
    internal var countDownTimer: CountDownTimer? = null
    internal val handlerCamera = Handler(Looper.getMainLooper())
    /**
     * Gate for the analyzer: while true, every incoming frame is closed unanalyzed.
     */
    internal var isProcessing = false
    /**
     * With a 200 ms interval at most about five frames per second are analyzed; the stop callbacks
     * reset lastAnalyzedTime to 0 so the first frame after a restart passes at once.
     */
    private var lastAnalyzedTime = 0L
    private val analysisInterval = 200L
    internal var confirmedFrame: Bitmap = createBitmap(160, 160)
    /**
     * Recognition state across frames; every stop callback in this class clears these back to null
     * and 0.
     */
    internal var lastRecognizedPerson: ImageVectorUseCase.FaceRecognitionResult? = null
    internal var lastCandidatePersonID = 0L
    internal var missingFramesCount: Int = 0
    internal var consecutiveRecognitions = 0
    internal var cameraControl: CameraControl? = null
    /**
     * Face centers are normalized to 0..1, so 0.15 means a move of 15% of the image width or
     * height.
     */
    private val MOVE_THRESHOLD = 0.15f
    private val FOCUS_INTERVAL: Long = 2000 // 2 segundos
    private var lastFocusTime: Long = 0
    private var lastFaceX: Float = 0f
    private var lastFaceY: Float = 0f

    private var overlayWidth = 0
    private var lastFrameCount = -1
    /**
     * Volatile because the analyzer increments it on the camera executor while the watchdog reads
     * it on the main thread.
     */
    @Volatile
    private var frameCount = -1
    private var fadeAnim: android.animation.ObjectAnimator? = null

    /**
     * Box and label handed to the overlay by drawBoundingBoxes.
     */
    data class Prediction(val bbox: RectF, val label: String)

    private val restartHandler = Handler(Looper.getMainLooper())
    /**
     * Watchdog: if frameCount did not change since the last check, no frame reached the analyzer
     * for 10 seconds and the camera is stopped and started again.
     */
    private val restartRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                // Verifica se o contador de frames não aumentou
                if (frameCount == lastFrameCount) {
                    // Câmera travada, reiniciar
                    lastFrameCount = 0
                    // The counts are set apart (0 and 1) so the check after a restart sees them
                    // differ and only records 1; a restarted camera thus gets at least one more
                    // full interval before it can be restarted again.
                    frameCount = 1
                    stopCamera {
                        startCamera()
                    }
                    Log.d("ReconhecimentoFacial", "Câmera travada detectada! Reiniciando...")
                } else {
                    lastFrameCount = frameCount
                }

                // Se a contagem estiver próxima do máximo, resetar
                if (frameCount >= 999999) {
                    frameCount = 0
                    lastFrameCount = 0
                }

            } finally {
                // Agendar próxima verificação
                restartHandler.removeCallbacks(this)
                restartHandler.postDelayed(this, 10000) // 10 segundos
            }
        }
    }
    /**
     * Calls stopMonitor first so repeated starts never stack several watchdogs; the first check
     * runs 10 seconds later.
     */
    fun startMonitor() {
        stopMonitor()
        restartHandler.postDelayed(restartRunnable, 10000) // 10 segundos
    }

    fun stopMonitor() {
        restartHandler.removeCallbacks(restartRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRepn = FuturaMobilePontoApplication.getRepn()

        // Trava a orientação atual da tela
        savedOrientation = resources.configuration.orientation
        // Only portrait and landscape are locked; any other value leaves the activity's requested
        // orientation unchanged.
        when (savedOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_GAME)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(5) // Permite até 5 sons simultâneos
            .setAudioAttributes(audioAttributes)
            .build()

        // Loaded once per fragment instance; onDestroy releases the pool.
        soundBeep = soundPool.load(requireContext(), R.raw.beep, 1)
        soundCamera = soundPool.load(requireContext(), R.raw.camera, 1)
    }


    internal var rootView: View? = null     // Variável para armazenar rootView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The when covers every RepTempoContador constant, so a new constant needs its own branch;
        // e.g. TMP_3 gives 3000 ms and the countdown starts by showing 3.
        FACE_DETECTION_TIMEOUT = when (mRepn.getMobileTempoContador()) {
            Repn.RepTempoContador.TMP_0 -> 0
            Repn.RepTempoContador.TMP_1 -> 1000
            Repn.RepTempoContador.TMP_2 -> 2000
            Repn.RepTempoContador.TMP_3 -> 3000
            Repn.RepTempoContador.TMP_4 -> 4000
            Repn.RepTempoContador.TMP_5 -> 5000
        }.toLong()

        rootView =
            inflater.inflate(R.layout.fragment_facial_register, container, false)
        // Must run after inflate, because the animation looks its view up through rootView.
        startBorderAnimation()
        return rootView!!
    }

    /**
     * Fades the border view between alpha 0 and 1 every 800 ms, reversing without end; the
     * animator is kept in fadeAnim so onDestroyView can cancel it.
     */
    private fun startBorderAnimation() {
        val animationLayout =
            rootView?.findViewById<View>(R.id.view_border_animation)

        // Se ainda não estiver visível, tornar visível
        animationLayout?.visibility = View.VISIBLE

        val animation =
            ObjectAnimator.ofFloat(animationLayout, "alpha", 0f, 1f).apply {
                duration = 800
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        fadeAnim = animation
    }


    /**
     * When the camera is not active but is pending or available, only the flags and the watchdog
     * are cleared and onStopped runs at once; any other case drops the cached provider and unbinds
     * CameraX asynchronously, calling onStopped on the main thread after the unbind attempt,
     * whether it succeeded or failed, so callers put their state resets in onStopped.
     */
    fun stopCamera(onStopped: (() -> Unit)? = null) {
        if (!isCameraActive
            && (CameraResourceShared.isCameraPending()
                    || CameraResourceShared.isCameraAvailable())
        ) {
            // Clearing isProcessing here lets frames be analyzed again after the next start.
            isProcessing = false
            handlerCamera.removeCallbacks(hideCameraRunnable)
            ishandlerCameraActive = false
            stopMonitor()
            onStopped?.invoke()
            return
        }

        // 1) flags
        isCameraActive = false
        stopMonitor()
        // 2) cancelar timers e handlers
        handlerCamera.removeCallbacks(hideCameraRunnable)
        ishandlerCameraActive = false

        val context = requireContext()
        if (context != null) {

            // 3) unbind CameraX
            cameraProviderFuture = null
            cameraProvider = null
            cameraSelector = null
            val providerFuture =
                ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor, so onStopped may touch views; both the
            // success and the failure branch invoke it.
            providerFuture.addListener({
                try {
                    val provider = providerFuture.get()
                    provider.unbindAll()
                    Log.d(
                        "ReconhecimentoFacial",
                        "Câmera desvinculada com sucesso"
                    )
                    onStopped?.invoke()
                } catch (e: Exception) {
                    Log.e(
                        "ReconhecimentoFacial",
                        "Erro ao desvincular câmera",
                        e
                    )
                    onStopped?.invoke()
                }

            }, ContextCompat.getMainExecutor(context))

            return
        }

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-enables countdown beeps each time the view is created.
        useContador = true
        // Configurar botões
        view.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)
            .setOnClickListener {
                // The activity is started only in the stop callback and only while the fragment is
                // still added, since the callback runs after the asynchronous unbind. Setting
                // ativaTecladoBatidaManual first makes onStart and onResume skip the camera on
                // return.
                stopCamera {
                    activity?.runOnUiThread {
                        if (isAdded) { // Verificar se o Fragment ainda está anexado
                            // Tornar destino ABERTO ao usuario digitar alguma coisa.
                            MainActivity.ativaTecladoBatidaManual = true;

                            startActivity(
                                Intent(
                                    requireActivity(),
                                    CadastroReconhecimentoFacialActivity::class.java
                                )
                            )
                        }
                    }
                }
            }

        view.findViewById<MaterialButton>(R.id.button_cadastrar_normal)
            .setOnClickListener {
                // The recognition state is reset in the stop callback, while the keyboard hiding
                // and the MainActivity calls below run right away.
                stopCamera {
                    lastRecognizedPerson = null
                    missingFramesCount = 0
                    consecutiveRecognitions = 0
                    lastAnalyzedTime = 0L
                }

                // Fazer com que o TECLADO desapareça
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = requireActivity().currentFocus
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                // Hiding the camera and opening the manual punch only happen when the host is
                // MainActivity.
                if (activity != null && activity is MainActivity) {
                    val mainActivity = activity as MainActivity
                    mainActivity.onEscondeCameraComTimer()
                    mainActivity.batidaManual()
                }

            }
    }

    /**
     * On the first call it builds and caches the provider and front-lens selector and registers
     * them with CameraResourceShared. While the shared camera is pending it retries every second;
     * when inactive and available it binds preview and analysis on the main executor; otherwise it
     * stops the camera and retries a second later.
     */
    private fun startCamera() {
        CameraResourceShared.cameraExecutor

        if (cameraProviderFuture == null) {
            val context = requireContext()
            if (context == null) return

            CameraResourceShared.cameraExecutor

            cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            cameraProvider = cameraProviderFuture?.get()
            cameraSelector = CameraSelector.Builder()
                .requireLensFacing(
                    CameraSelector.LENS_FACING_FRONT
                ).build()

            CameraResourceShared.monitorarCamera(
                cameraProvider!!,
                cameraSelector!!
            )
        }

        if (CameraResourceShared.isCameraPending()) {
            // Aguardar estabilização
            restartHandler.postDelayed({
                startCamera()
            }, 1000)
            return
        }

        if (!isCameraActive && CameraResourceShared.isCameraAvailable()) {
            // Set before the bind so the transform is treated as unset for the new stream.
            isBoundingBoxTransformedInitialized = false

            cameraProviderFuture?.addListener({
                // Rotation comes from the display and falls back to 0 (ROTATION_0) when the
                // context or display is missing.
                val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context?.display?.rotation // API 30+
                } else {
                    val wm = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                    wm?.defaultDisplay?.rotation // API < 30
                } ?: 0

                // 3. Configurar Preview
                val preview = Preview.Builder()
                    .build()
                    .apply {
                        setSurfaceProvider(previewView.getSurfaceProvider())
                    }

                // 5. Configurar resolução ideal
                val displayMetrics = context!!.resources.displayMetrics
                // The target follows the screen shape: a 1080x2400 portrait screen asks for
                // 720x1280; if that size is not offered, CameraX picks the closest lower size,
                // then the closest higher one.
                val targetSize = if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                    Size(1280, 720) // Landscape
                } else {
                    Size(720, 1280) // Portrait
                }

                val resolutionStrategy = ResolutionStrategy(
                    targetSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )

                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(resolutionStrategy)
                    .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
                    .build()

                // 6. Configurar ImageAnalysis
                val imageAnalysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setTargetRotation(rotation)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setImageQueueDepth(1)
                    .build()
                    .apply {
                        setAnalyzer(cameraExecutor, analyzer)
                    }

                // 7. Vincular ao ciclo de vida
                try {
                    // unbindAll first, so use cases from an earlier bind cannot stay attached
                    // alongside the new ones.
                    cameraProvider?.unbindAll()
                    val camera = cameraProvider?.bindToLifecycle(
                        viewLifecycleOwner,
                        cameraSelector!!,
                        preview,
                        imageAnalysis
                    )

                    // Kept so focus requests can be sent to this bound camera.
                    cameraControl = camera?.cameraControl

                    isCameraActive = true
                } catch (e: Exception) {
                    // On a failed bind the camera stays inactive and no frames arrive, so the
                    // watchdog started below can find frameCount unchanged and restart.
                    isCameraActive = false
                }
            }, ContextCompat.getMainExecutor(requireContext()))

            // Face-detection timing starts from this moment, not from an older detection.
            lastFaceDetectedTime = System.currentTimeMillis()
            startMonitor()
        } else {
            // Reached also when the camera is already active, so calling startCamera on a running
            // camera stops and rebinds it.
            stopCamera()
            restartHandler.postDelayed({
                startCamera()
            }, 1000)
        }
    }

    /**
     * Normalizes the face center and asks focusOnFaceAt to focus there only if the face moved more
     * than 15% in either axis or more than 2 seconds passed since the last focus. Example: center
     * x 360 in a 720-wide image gives 0.5; with a last value of 0.3 the difference 0.2 exceeds
     * 0.15, so focus fires even within the 2 seconds.
     */
    fun focusOnFace(faceRect: Rect, imageWidth: Int, imageHeight: Int) {

        // Proteção contra imagens vazias ou interceptadas
        if (imageWidth == 0 || imageHeight == 0 || (faceRect.left == 0 && faceRect.top == 0 && faceRect.right == 0 && faceRect.bottom == 0)) {
            return
        }

        try {
            val currentTime = System.currentTimeMillis()

            // 1. Normaliza o centro do rosto (0.0f a 1.0f)
            // Isso garante que o foco seja independente da resolução da câmera
            val faceCenterX = faceRect.centerX().toFloat() / imageWidth
            val faceCenterY = faceRect.centerY().toFloat() / imageHeight

            // 2. Lógica de Throttle (Controle de disparo)
            val diffX = Math.abs(faceCenterX - lastFaceX)
            val diffY = Math.abs(faceCenterY - lastFaceY)
            // Só dispara o foco se o usuário mexeu a cabeça significativamente
            // ou se passou tempo suficiente
            val significantMove = (diffX > MOVE_THRESHOLD) || (diffY > MOVE_THRESHOLD)
            val enoughTime = (currentTime - lastFocusTime) > FOCUS_INTERVAL

            if (significantMove || enoughTime) {
                // The last position is updated only when focus fires, so later moves are measured
                // from the last focused point.
                lastFaceX = faceCenterX
                lastFaceY = faceCenterY
                lastFocusTime = currentTime

                // 3. Lança corrotina na Main para aplicar o foco
                lifecycleScope.launch(Dispatchers.Main) {
                    // Chama a função principal que configura o CameraX
                    focusOnFaceAt(faceCenterX, faceCenterY, this@ReconhecimentoFacialFragment)
                }
            }

        } catch (e: Exception) {
            android.util.Log.e("ReconhecimentoFacial", "focusOnFace - Erro no reconhecimento", e)
        }
    }

    /**
     * Stops the camera, resetting recognition state in the callback, then hides the camera and
     * opens the manual punch 500 ms later when hosted by MainActivity.
     */
    internal val hideCameraRunnable = Runnable {

        stopCamera {
            lastRecognizedPerson = null
            missingFramesCount = 0
            consecutiveRecognitions = 0
            lastAnalyzedTime = 0L
        }

        // Esconder a câmera e abrir a batida manual
        if (activity != null && activity is MainActivity) {
            val mainActivity = activity as MainActivity
            mainActivity.onEscondeCamera()
            // Dá um pequeno delay para garantir que a câmera liberou totalmente
            Handler(Looper.getMainLooper()).postDelayed({
                mainActivity.batidaManual()
            }, 500)
        }

        // Cleared last so a new hide can be scheduled on handlerCamera.
        ishandlerCameraActive = false
    }


    /**
     * Ignores calls while a countdown runs. The timer lasts FACE_DETECTION_TIMEOUT plus 1000 ms
     * with one tick per second: a 3000 ms timeout gives a 4000 ms timer that counts down from
     * about 3; with a 0 timeout the text stays hidden and the timer lasts 1000 ms.
     */
    internal fun startCountdown(onFinished: () -> Unit) {
        if (isCountdownRunning) return

        isCountdownRunning = true

        val countdownTextView =
            rootView!!.findViewById<TextView>(R.id.tv_countdown)

        // Contagem regressiva visual
        if (FACE_DETECTION_TIMEOUT > 0) {
            countdownTextView.visibility = View.VISIBLE
        }
        if (FACE_DETECTION_TIMEOUT != 0L) {
            countdownTextView.text = ((FACE_DETECTION_TIMEOUT / 1000).toInt()).toString()
        }

        countDownTimer =
            object : CountDownTimer(
                FACE_DETECTION_TIMEOUT + 1000L,
                1000L
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds =
                        (millisUntilFinished / 1000).toInt()
                    // Beeps once per tick only while useContador and the Repn sound setting are
                    // both on.
                    if (useContador) {
                        if (mRepn.mobileEfeitoSonoro) {
                            soundPool.play(
                                soundBeep,
                                1f,
                                1f,
                                1,
                                0,
                                1f
                            )
                        }
                    }
                    countdownTextView.text = seconds.toString()
                }

                override fun onFinish() {
                    // isCountdownRunning is cleared before onFinished runs, so the callback itself
                    // may start a new countdown.
                    countdownTextView.visibility = View.GONE
                    isCountdownRunning = false
                    onFinished()
                }
            }

        countDownTimer?.start()
    }

    // Método auxiliar para processamento seguro
    internal fun processRecognizedFace(
        personId: Long,
        name: String,
        faceBitmap: Bitmap?,
        justificativa_score: Float
    ) {
        // An id of 0 means no person, so nothing is loaded or shown.
        if (personId == 0L) return

        try {
            // Carregar funcionário
            val funcionario = CadastroPontoFuncionario()
            // When no employee matches the id, LoadDB's false result skips everything below
            // without a message.
            val funcionarioLoaded =
                funcionario.LoadDB(
                    " _id = '" + personId.toInt() + "'"
                )

            if (funcionarioLoaded) {
                val empresaId = mRepn.empresaInteger
                // EMPRESA
                if (empresaId != null && empresaId != 0) {
                    val empresa = CadastroPontoEmpresa()
                    val endPrestacaoServico = CadastroPontoEndereco()

                    // Carregar dados da Empresa
                    empresa.LoadDB(" _id = $empresaId")
                    // Carregar Endereço do Local da Prestação de Serviço
                    val pEndPrestacaoServicoID =
                        mRepn.endPrestacaoServicoInteger
                    if (pEndPrestacaoServicoID != null
                        && pEndPrestacaoServicoID != 0
                    ) {
                        endPrestacaoServico.LoadDB(
                            " _id = $pEndPrestacaoServicoID"
                        )
                        mEndPrestacaoServicoID =
                            endPrestacaoServico.id
                    } else {
                        endPrestacaoServico.LoadDB(
                            " fk_cadastro = " + empresaId
                                    + " and tipo_endereco = "
                                    + CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal
                        )
                        mEndPrestacaoServicoID =
                            endPrestacaoServico.id
                    }
                }

                // Both failed checks throw with a localized message; the catch at the end shows it
                // as a warning and no confirmation screen opens.
                if (!funcionario.empresa.equals(mRepn.empresaInteger)) {
                    throw Exception(
                        getString(
                            R.string.funcionario_nao_pertence_a_empresa
                        )
                    )
                }

                // Only PONTO_MOBILE_APP_PESSOAL and SOMENTE_PONTO_MOBILE employees may clock in
                // here.
                if (funcionario.utilizaPontoMobile
                            != CadastroPontoFuncionario.UtilizaPontoMobileTipo.PONTO_MOBILE_APP_PESSOAL
                    && funcionario.utilizaPontoMobile
                            != CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE
                ) {
                    throw Exception(
                        getString(R.string.funcionario_nao_autorizado)
                    )
                }

                // Silences any countdown ticks still to come once the punch is accepted.
                useContador = false;
                if (mRepn.mobileEfeitoSonoro) {
                    soundPool.play(
                        soundCamera,
                        1f,
                        1f,
                        1,
                        0,
                        1f
                    )
                }

                // Iniciar a ConfirmacaoBatidaActivity
                val mBundle = Bundle()

                // Dados SQLite - Funcionário
                mBundle.putInt(
                    "batida_funcionario_ponto_id",
                    funcionario.id
                )

                // The punch time is taken at recognition, before the camera is stopped and the
                // confirmation screen opened.
                val nowC =
                    Calendar.getInstance().timeInMillis

                // Dados SQLite - Batida Funcionário
                mBundle.putLong(
                    "batida_funcionario_ponto_data_hora",
                    nowC
                )
                mBundle.putBoolean(
                    "batida_funcionario_ponto_execute",
                    true
                )
                mBundle.putFloat(
                    "batida_funcionario_ponto_justificativa_score",
                    justificativa_score
                )

                // Capturar GPS
                if (mRepn.mobileCapturaGps) {
                    val gpsTracker =
                        GPSTracker(context)
                    if (gpsTracker.canGetLocation()) {
                        val latitude = gpsTracker.latitude
                        val longitude = gpsTracker.longitude
                        mBundle.putDouble(
                            "batida_funcionario_ponto_data_lat",
                            latitude
                        )
                        mBundle.putDouble(
                            "batida_funcionario_ponto_data_long",
                            longitude
                        )
                    } else {
                        gpsTracker.showSettingsAlert()
                    }
                } else {
                    mBundle.putDouble(
                        "batida_funcionario_ponto_data_lat",
                        0.0
                    )
                    mBundle.putDouble(
                        "batida_funcionario_ponto_data_long",
                        0.0
                    )
                }

                mBundle.putInt(
                    "batida_funcionario_ponto_empresa_id",
                    mRepn.empresaInteger
                )
                mBundle.putInt(
                    "batida_funcionario_ponto_end_prestacao_servico_id",
                    mEndPrestacaoServicoID
                )

                // A null bitmap skips compress and yields an empty byte array, not null.
                mBundle.putByteArray(
                    "batida_funcionario_ponto_imagem",
                    bitmapToByteArray(
                        requireContext().applicationContext,
                        faceBitmap
                    )
                )

                val ConfirmacaoBatidaIntent =
                    Intent(
                        activity,
                        ConfirmacaoBatidaActivity::class.java
                    )
                ConfirmacaoBatidaIntent.putExtras(mBundle)

                // The flag is set in the stop callback so that, on return from the confirmation
                // screen, onStart and onResume leave the camera off.
                stopCamera {
                    lastRecognizedPerson = null
                    missingFramesCount = 0
                    consecutiveRecognitions = 0
                    lastAnalyzedTime = 0L
                    MainActivity.ativaTecladoBatidaManual = true
                }

                // Request code 5, with the confirmation screen fading in while this one stays
                // still.
                startActivityForResult(
                    ConfirmacaoBatidaIntent,
                    5,
                    ActivityOptions.makeCustomAnimation(
                        requireContext(),
                        R.anim.fade_in,
                        R.anim.stay_still
                    ).toBundle()
                )
            }
        } catch (e: Exception) {
            // Any exception above, including the company and authorization checks, ends here as a
            // warning with its message.
            MensagemView.show(
                activity,
                "" + e.message,
                MensagemView.MensageTipo.AVISO
            )
        }
    }

    /**
     * Compresses to JPEG at quality 70; any exception is printed and null returned instead of a
     * byte array.
     */
    private fun bitmapToByteArray(
        context: Context,
        bitmap: Bitmap?
    ): ByteArray? {
        return try {

            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, stream) // Comprime com qualidade 70

            stream.toByteArray()

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * frameCount rises for every frame, dropped ones too, so the watchdog detects frames no longer
     * being delivered, not slow analysis. Gates run in order: inactive or busy, then the shared
     * camera state, then the 200 ms rate limit, and each one closes the frame before returning.
     */
    private val analyzer =
        ImageAnalysis.Analyzer { imageProxy ->
            frameCount++
            // Proteção contra sobreposição
            if (!isCameraActive || isProcessing) {
                imageProxy.close()
                return@Analyzer
            }


            if (CameraResourceShared.isCameraPending()
                || CameraResourceShared.isCameraAvailable()
            ) {
                imageProxy.close()
                return@Analyzer
            }

            // Controle de taxa
            val currentTime = System.currentTimeMillis()
            // Example: a frame accepted at 1000 ms, the next at 1150 ms is dropped (150 < 200),
            // one at 1210 ms is accepted.
            if (currentTime - lastAnalyzedTime < analysisInterval) {
                imageProxy.close()
                return@Analyzer
            }
            lastAnalyzedTime = currentTime
            // Set before conversion so later frames are dropped while this one is in flight.
            // A failed conversion, and stopCamera when no camera is bound, also clear it.
            isProcessing = true

            try {
                try {
                    // Conversão para Bitmap
                    frameBitmap = preprocessor.rotateImageProxyToBitmap(imageProxy, frameBitmap)
                } catch (e: Exception) {
                    imageProxy.close()
                    // Nothing is analyzed for this frame, so the next ones may be.
                    isProcessing = false
                    // The analyzer runs on the camera executor, a thread without a Looper: the
                    // toast is shown from the main thread.
                    activity?.let { a ->
                        a.runOnUiThread {
                            Toast.makeText(
                                a.applicationContext,
                                "0 - Erro no reconhecimento facial: " + e.message,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    return@Analyzer
                }

                // Rodar a análise de forma assíncrona
                lifecycleScope.launch {
                    this@ReconhecimentoFacialFragment.analyzeFrame(imageProxy)
                }
            } catch (e: Exception) {
                // Errors outside the conversion are logged and shown with the "2 -" prefix, set
                // apart from conversion errors, which use "0 -".
                android.util.Log.e(
                    "ReconhecimentoFacial",
                    "2 - Erro no reconhecimento",
                    e
                )
                activity?.let { a ->
                    a.runOnUiThread {
                        Toast.makeText(
                            a.applicationContext,
                            "2 - Erro no reconhecimento facial: " + e.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } finally {
                imageProxy.close()
            }
        }

    /**
     * boundingBoxOverlay is lateinit and is only assigned in onStart, so this must not run before
     * onStart has bound it.
     */
    internal fun drawBoundingBoxes(predictions: List<Prediction>) {
        boundingBoxOverlay.updatePredictions(predictions)
    }

    override fun onDestroyView() {
        // Teardown order: drop the view reference, stop the camera, cancel the watchdog and every
        // pending retry, cancel the countdown and the border animation, then unlock the
        // orientation.
        rootView = null
        stopCamera { }
        restartHandler.removeCallbacksAndMessages(null)
        countDownTimer?.cancel()
        fadeAnim?.cancel()
        requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onDestroyView()
    }


    /**
     * Returns early while ativaTecladoBatidaManual is set, which also skips the company info
     * below. With camera permission the camera starts 300 ms later; without it this fragment is
     * popped from the back stack.
     */
    override fun onResume() {
        super.onResume()

        // Controlar manualmente a visibilidade do teclado
        if (MainActivity.ativaTecladoBatidaManual) {
            return
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only starts when the view exists and its lifecycle is at least STARTED, after
            // onStart has bound previewView.
            if (view != null && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                Handler(Looper.getMainLooper()).postDelayed({
                    startCamera()
                }, 300) // 300ms de delay
            }
        } else {
            // Permissão foi removida → volta para tela anterior
            parentFragmentManager.popBackStack()
        }

        //Definir empresa
        exibirInfoEmpresa(false)

    }


    /**
     * Loads the current Repn into the view model and shows the company name and CNPJ, then the
     * service address, chosen by the same rule as in processRecognizedFace. Any exception,
     * including one from a null rootView, becomes a short toast.
     */
    private fun exibirInfoEmpresa(pRemoto: Boolean) {

        try {
            val mRepn = FuturaMobilePontoApplication.getRepn();
            val repnId = mRepn.getId();
            // Proceeds unless the Repn id is exactly 0.
            if (repnId == null || repnId != 0) {

                // Carregar Preferência Empresa Selecionada
                viewModel.setMRepn(mRepn!!);
                val mRepnActual = viewModel.mRepn.value!!;
                val mEmpresaInteger = mRepnActual.getEmpresaInteger();
                if (mEmpresaInteger != null && mEmpresaInteger != 0) {

                    // Carregar Dados SQLite
                    val CadastroEmpresaSQLite = CadastroPontoEmpresa();
                    val CadastroEndPrestacaoServicoSQLite = CadastroPontoEndereco();

                    // Carregar Dados da Empresa e do Local da Prestação de Serviço
                    CadastroEmpresaSQLite.LoadDB(" _id = " + mEmpresaInteger);

                    rootView!!.findViewById<TextView>(R.id.MainActivity_tvEmpresaRazaoSocial).let { tv ->
                        tv.text = CadastroEmpresaSQLite.razaoSocial
                        tv.visibility = View.VISIBLE
                    }
                    rootView!!.findViewById<TextView>(R.id.MainActivity_tvEmpresaCNPJ).let { tv ->
                        tv.text = CadastroEmpresaSQLite.getCnpjCPF();
                        tv.visibility = View.VISIBLE
                    }

                    val mEndPrestacaoServicoInteger = viewModel.mRepn.value!!
                        .getEndPrestacaoServicoInteger();
                    if (mEndPrestacaoServicoInteger != null && mEndPrestacaoServicoInteger != 0) {
                        CadastroEndPrestacaoServicoSQLite.LoadDB(" _id = " + mEndPrestacaoServicoInteger);
                        viewModel.setMEndPrestacaoServicoID(CadastroEndPrestacaoServicoSQLite.id);
                        rootView!!.findViewById<TextView>(R.id.MainActivity_tvEndPrestacaoServico).let { tv ->
                            tv.text = CadastroEndPrestacaoServicoSQLite.enderecoCompleto;
                            tv.visibility = View.VISIBLE
                        }
                    } else {

                        // Obter Endereço de Prestação de Serviço da Empresa
                        CadastroEndPrestacaoServicoSQLite.LoadDB(
                            " fk_cadastro = " + mEmpresaInteger + " and tipo_endereco = " +
                                    CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal
                        );
                        viewModel.setMEndPrestacaoServicoID(CadastroEndPrestacaoServicoSQLite.id);
                        rootView!!.findViewById<TextView>(R.id.MainActivity_tvEndPrestacaoServico).let { tv ->
                            tv.text = CadastroEndPrestacaoServicoSQLite.enderecoCompleto;
                            tv.visibility = View.VISIBLE
                        }
                    }
                }
            }

        } catch (e: Exception) {

            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping here unbinds the camera whenever the fragment leaves the foreground; onResume
        // starts it again.
        stopCamera { }
    }

    override fun onDestroy() {
        // Releases the SoundPool built in onCreate; no sound may be played after this.
        soundPool.release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Setting the flag makes the next onStart and onResume skip the camera.
        MainActivity.ativaTecladoBatidaManual = true

        val context = this.context
        if (context == null) return

        val selector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()

        // Removes every camera-state observer registered on the front camera with this fragment as
        // owner.
        ProcessCameraProvider.getInstance(context).get()
            .getCameraInfo(selector)
            .cameraState
            .removeObservers(this)

    }

    /**
     * Hides the fade overlay every time. Unless ativaTecladoBatidaManual is set, it notifies
     * MainActivity and binds the lateinit previewView and boundingBoxOverlay that startCamera and
     * drawBoundingBoxes need.
     */
    override fun onStart() {
        super.onStart()
        val faceOverlay =
            view?.findViewById<View>(R.id.overlay_fade)
        faceOverlay?.visibility = View.GONE

        // Controlar manualmente a visibilidade do teclado
        if (MainActivity.ativaTecladoBatidaManual) {
            return
        }

        (activity as MainActivity).onStopCamera()

        previewView =
            rootView!!.findViewById(R.id.preview_view)
        boundingBoxOverlay =
            rootView!!.findViewById(R.id.bounding_box_overlay)
        // setWillNotDraw(false) lets the overlay's onDraw run, and z-order on top keeps it above
        // the preview.
        boundingBoxOverlay.setWillNotDraw(false)
        boundingBoxOverlay.setZOrderOnTop(true)

    }
}
