/*
 * Two loops run side by side. A main-thread watchdog compares a frame counter with a snapshot
 * every 10 s. A CameraX analyzer on CameraResourceShared.cameraExecutor bumps that counter and,
 * while vigiando is set, converts each frame with the shared preprocessor and asks
 * detector.hasFace. Both callbacks run on the main thread.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import kotlinx.coroutines.runBlocking

/**
 * Vigia a câmera frontal enquanto a batida manual está na tela: um rosto no frame chama
 * onCameraAtiva(true) (uma vez por startCamera); sem frames novos por 10 s chama onCameraTravada(true).
 * Começa a vigiar ao ser criado. CameraResourceShared.isFaceDetector fica ligado de startCamera até destroy,
 * o que deixa ControleReconhecimentoFacialUseCase recarregar os rostos.
 */
class FaceDetectionManager(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val onCameraAtiva: (Boolean) -> Unit,
    private val onCameraTravada: (Boolean) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val detector = MediapipeFaceDetector.getInstance(activity)
    private val preprocessor = OptimizedFacePreprocessor.getInstance()
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Reused by rotateImageProxyToBitmap whenever the frame size matches, so steady frames do not
     * allocate a new bitmap.
     */
    private var frameBitmap: Bitmap? = null
    @Volatile
    private var vigiando = false
    /**
     * Incremented on the analyzer thread and read by the watchdog on the main thread;
     * lastFrameCount is used only on the main thread.
     */
    @Volatile
    private var frameCount = 0
    private var lastFrameCount = 0

    /**
     * Example: the snapshot is 0 and after 10 s frameCount is 250, so the snapshot becomes 250 and
     * the check repeats. If it is still 250 ten seconds later, onCameraTravada fires and the
     * watchdog stops until startMonitor is called again.
     */
    private val monitorRunnable: Runnable = object : Runnable {
        override fun run() {
            if (frameCount == lastFrameCount) {
                Log.d("FaceDetectionManager", "Câmera travada detectada")
                onCameraTravada(true)
                return
            }
            lastFrameCount = frameCount
            handler.postDelayed(this, 10000)
        }
    }

    init {
        // The watchdog starts first, so a camera that never delivers a frame is reported after 10
        // s.
        startMonitor()
        startCamera()
    }

    fun startMonitor() {
        stopMonitor()
        lastFrameCount = frameCount
        handler.postDelayed(monitorRunnable, 10000)
    }

    fun stopMonitor() {
        handler.removeCallbacks(monitorRunnable)
    }

    fun startCamera() {
        vigiando = true
        CameraResourceShared.isFaceDetector = true
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                // Only this manager's previous analysis is unbound, so calling startCamera again
                // replaces it and leaves other use cases bound.
                imageAnalysis?.let { provider.unbind(it) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                analysis.setAnalyzer(CameraResourceShared.cameraExecutor) { analisarFrame(it) }
                imageAnalysis = analysis
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            } catch (e: Exception) {
                Log.e("FaceDetectionManager", "Erro ao iniciar a câmera", e)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * vigiando is cleared at once, so frames that arrive before the unbind are only counted;
     * onStopped runs on the main thread even if unbinding failed.
     */
    fun stopCamera(onStopped: (() -> Unit)?) {
        vigiando = false
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            try {
                imageAnalysis?.let { providerFuture.get().unbind(it) }
                imageAnalysis = null
            } catch (e: Exception) {
                Log.e("FaceDetectionManager", "Erro ao desvincular a câmera", e)
            }
            onStopped?.invoke()
        }, ContextCompat.getMainExecutor(activity))
    }

    fun destroy() {
        CameraResourceShared.isFaceDetector = false
        stopMonitor()
        stopCamera(null)
    }

    /**
     * Um frame da câmera (o analisador do CameraX chama aqui): conta o frame para o monitor e, enquanto
     * vigia, procura um rosto.
     */
    fun analisarFrame(imageProxy: ImageProxy) {
        // Counted before the vigiando check, so the watchdog measures frame delivery even after a
        // face was found.
        frameCount++
        try {
            if (!vigiando) return
            frameBitmap = preprocessor.rotateImageProxyToBitmap(imageProxy, frameBitmap)
            // runBlocking holds the analyzer thread until detection ends; with KEEP_ONLY_LATEST,
            // all but the newest frame arriving meanwhile are dropped.
            if (runBlocking { detector.hasFace(frameBitmap!!) }) {
                // Cleared before posting, so later frames skip detection and onCameraAtiva fires
                // once per startCamera.
                vigiando = false
                handler.post { onCameraAtiva(true) }
            }
        } catch (e: Exception) {
            Log.e("FaceDetectionManager", "Erro ao analisar o frame", e)
        } finally {
            // CameraX delivers no further frames until each ImageProxy is closed, so this runs on
            // every path, including the early return.
            imageProxy.close()
        }
    }
}
