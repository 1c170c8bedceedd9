package br.com.renlavio.ponto.ReconhecimentoFacial.data

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide camera state shared by every screen. Only the two flags are volatile. The other
 * fields have no locking.
 */
object CameraResourceShared {

    // 1. Fluxo de Estados
    private val _cameraStatus = MutableStateFlow(CameraState.Type.CLOSED)
    val cameraStatus: StateFlow<CameraState.Type> = _cameraStatus

    // 2. Controle de Threads
    private var _cameraExecutor: ExecutorService? = null

    /**
     * One thread, so camera tasks run in submission order. A new executor is created after
     * shutdown.
     */
    val cameraExecutor: ExecutorService get() {
        // Inicializa apenas se estiver nulo ou morto
        if (_cameraExecutor == null || _cameraExecutor!!.isShutdown) {
            _cameraExecutor = Executors.newSingleThreadExecutor()
        }
        return _cameraExecutor!!
    }

    @Volatile
    var isFaceDetector : Boolean = false
    @Volatile
    var isNewFace : Boolean = false

    // guarda a instância atual do LiveData e seu observer
    private var currentLiveData: LiveData<CameraState>? = null
    private var cameraStateObserver: Observer<CameraState>? = null

    /**
     * monitorarCamera - iniciar o monitoramento do LiveData de estado da câmera.
     */
    fun monitorarCamera(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector) {
        try {
            // Set first, so isCameraPending is true while the observer is being replaced.
            _cameraStatus.value = CameraState.Type.PENDING_OPEN   // ESTADO TEMPORÁRIO

            // sempre remove observer anterior antes de adicionar outro
            pararMonitoramento()

            // Seleciona a câmera alvo
            val targetCamera = cameraSelector.filter(cameraProvider.availableCameraInfos)
            // If no camera matches, no observer is attached and the status stays PENDING_OPEN.
            val cameraInfo = targetCamera.firstOrNull()

            // guarda a instancia de LiveData para poder remover o observer depois
            currentLiveData = cameraInfo?.cameraState

            // cria observer com tipo explícito -> evita inferência para LiveData<Any>
            val observer: Observer<CameraState> = Observer { state ->
                val status = state.type
                updateCameraStatus(status)
                state.error?.let { error ->
                    Log.e("CameraResourceShared", "Erro de hardware detectado: ${error.code}")
                }
            }

            // registra o observeForever e salva referência para remoção. observer com tipo explícito
            cameraStateObserver = observer
            // observeForever has no lifecycle. It stays attached until pararMonitoramento removes
            // it, and it must be called on the main thread.
            currentLiveData?.observeForever(observer)

            Log.d("CameraResourceShared", "Monitoramento observeForever iniciado.")

        } catch (exc: Exception) {
            // Failures are only logged. The status may be left at PENDING_OPEN.
            Log.e("CameraResourceShared", "Erro ao iniciar monitoramento: ${exc.message}")
        }
    }

    /**
     * pararMonitoramento - remove qualquer observer anterior colocado por observeForever
     * (chame quando não for mais precisar observar o estado da câmera).
     */
    fun pararMonitoramento() {
        val ld = currentLiveData
        val obs = cameraStateObserver
        // Clears only when both references exist. A second call is a no-op.
        if (ld != null && obs != null) {
            ld.removeObserver(obs)
            currentLiveData = null
            cameraStateObserver = null
            Log.d("CameraResourceShared", "Monitoramento observeForever removido.")
        }
    }

    // Envia atualização para quem estiver escutando
    fun updateCameraStatus(newState: CameraState.Type) {
        // A StateFlow does not emit a value equal to the current one, so repeated states reach
        // collectors once.
        _cameraStatus.value = newState
        Log.d("CameraResourceShared", "Status atualizado para: $newState")
    }

    // --- Métodos Auxiliares ---

    fun isCameraAvailable(): Boolean {
        return _cameraStatus.value == CameraState.Type.CLOSED
    }

    /**
     * The transitional states: closing, pending open, or opening.
     */
    fun isCameraPending() : Boolean {
        return _cameraStatus.value == CameraState.Type.CLOSING || _cameraStatus.value == CameraState.Type.PENDING_OPEN || _cameraStatus.value == CameraState.Type.OPENING
    }

    /**
     * Queued tasks still finish. The next getCameraExecutor call creates a fresh executor.
     */
    fun shutdownExecutor() {
        _cameraExecutor?.shutdown()
        _cameraExecutor = null
    }
}
