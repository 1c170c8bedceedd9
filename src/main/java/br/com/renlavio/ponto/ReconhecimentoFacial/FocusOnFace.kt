/*
 * Builds a CameraX focus-and-exposure request from a normalized face center and sends it to the
 * fragment's camera control when the camera state allows.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.annotation.SuppressLint
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import java.util.concurrent.TimeUnit

@SuppressLint("RestrictedApi")
fun focusOnFaceAt(
    centerX: Float, centerY: Float, fragment: ReconhecimentoFacialFragment
){

    // Coordenada X espelhada (câmera frontal)
    val point = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(
        1f - centerX,
        centerY
    )
    // Autofocus and auto-exposure are both metered at the point, and the request cancels itself
    // after 3 seconds.
    val action = FocusMeteringAction.Builder(
        point, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
    ).setAutoCancelDuration(3, TimeUnit.SECONDS
    ).build()

    // Sent only while the fragment reports an active camera and the shared status is anything but
    // CLOSED; a null cameraControl skips it.
    if(fragment.isCameraActive && !CameraResourceShared.isCameraAvailable()){
        fragment.cameraControl?.startFocusAndMetering(action)
    }

}
