package br.com.renlavio.ponto.ReconhecimentoFacial

import android.app.Activity
import androidx.lifecycle.LifecycleOwner

// SKELETON: replaced by the face helper
class FaceDetectionManager(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val onCameraAtiva: (Boolean) -> Unit,
    private val onCameraTravada: (Boolean) -> Unit
) {
    fun starMonitor() {}
    fun stopMonitor() {}
    fun startCamera() {}
    fun stopCamera(onStopped: (() -> Unit)?) { onStopped?.invoke() }
    fun destroy() {}
}
