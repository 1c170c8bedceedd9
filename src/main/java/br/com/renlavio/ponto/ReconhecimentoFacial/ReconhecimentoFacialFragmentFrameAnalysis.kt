/*
 * Runs face recognition on one camera frame for the fragment: the lookup runs on the Default
 * dispatcher, a streak counter decides whether a person is confirmed, and view updates run on the
 * Main dispatcher. State kept on the fragment (the last confirmed person, the last candidate ID,
 * the streak and missing-frame counters, the cropped frame) carries over from frame to frame.
 * frameBitmap must already hold the current frame, since it is read with !!. isProcessing is
 * cleared in finally whatever the outcome.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.ImageProxy
import br.com.renlavio.ponto.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReconhecimentoFacialFragment.analyzeFrame(image: ImageProxy) {
    try {
        val predictions = withContext(Dispatchers.Default) {
            viewModel.imageVectorUseCase.getNearestPersonName(frameBitmap!!)
        }
        if (predictions.isNotEmpty()) focusOnFace(predictions[0].boundingBox, frameBitmap?.width ?: 0, frameBitmap?.height ?: 0)
        // The transform is built once, from the first frame's size and the root view's measured
        // size; later size changes are not picked up.
        if (!isBoundingBoxTransformedInitialized) {
            boundingBoxTransform = Matrix().apply { setRotate(image.imageInfo.rotationDegrees.toFloat()) }
            boundingBoxTransform.setScale(rootView!!.measuredWidth.toFloat() / frameBitmap!!.width, rootView!!.measuredHeight.toFloat() / frameBitmap!!.height)
            // Mirrors about the view's centre. For a view 1080 wide, an x already scaled to 100
            // maps to 980.
            boundingBoxTransform.postScale(-1f, 1f, rootView!!.measuredWidth / 2f, rootView!!.measuredHeight / 2f)
            isBoundingBoxTransformedInitialized = true
        }
        // A personID of 0 marks a face with no match, so only the first matched face drives the
        // streak.
        val currentRecognizedPerson = predictions.find { it.personID != 0L }
        // A person is confirmed after several consecutive frames, or at once when there is no timeout
        when {
            currentRecognizedPerson != null -> {
                // A person other than the one before, confirmed or not, restarts the streak at 1,
                // and the new person must also reach the threshold.
                val previousPersonID = lastRecognizedPerson?.personID ?: lastCandidatePersonID
                // Example: the previous ID is 7 and the current one is 9, so the streak restarts
                // at 1. If the current ID is also 7, the streak climbs 1, 2, 3, and with a nonzero
                // timeout the third frame confirms.
                if (previousPersonID != 0L && previousPersonID != currentRecognizedPerson.personID) {
                    lastRecognizedPerson = null
                    consecutiveRecognitions = 1
                    missingFramesCount = 0
                } else {
                    consecutiveRecognitions++
                    if (FACE_DETECTION_TIMEOUT == 0L || consecutiveRecognitions >= 3) {
                        lastRecognizedPerson = currentRecognizedPerson
                        // The crop is written into the existing confirmedFrame bitmap and
                        // refreshed on every confirmed frame.
                        confirmedFrame = preprocessor.cropToExistingBitmap(frameBitmap!!, currentRecognizedPerson.boundingBox, confirmedFrame)
                        missingFramesCount = 0
                    }
                }
                lastCandidatePersonID = currentRecognizedPerson.personID
            }
            lastRecognizedPerson != null -> {
                // A confirmed person survives two frames without a match; the third such frame
                // clears them.
                missingFramesCount++
                if (missingFramesCount > 2) {
                    lastRecognizedPerson = null
                    consecutiveRecognitions = 0
                    missingFramesCount = 0
                }
            }
            else -> consecutiveRecognitions = 0
        }
        val personToUse = lastRecognizedPerson
        val faceDetected = personToUse != null

        withContext(Dispatchers.Main) {
            if (faceDetected) {
                rootView?.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)?.visibility = View.GONE
                if (!isCountdownRunning) {
                    // The callback reads confirmedFrame when the countdown ends, so it gets the
                    // latest crop, not the crop from this frame.
                    if (FACE_DETECTION_TIMEOUT > 0L) startCountdown { processRecognizedFace(personToUse!!.personID, personToUse.personName, confirmedFrame, personToUse.score) }
                    else processRecognizedFace(personToUse!!.personID, personToUse.personName, confirmedFrame, personToUse.score)
                }
            } else {
                countDownTimer?.cancel()
                isCountdownRunning = false
                rootView?.findViewById<TextView>(R.id.tv_countdown)?.visibility = View.GONE
                rootView?.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)?.visibility = View.VISIBLE
            }
            // Boxes are mapped into view coordinates. While a person is confirmed, faces with no
            // match are labelled with that person's name.
            drawBoundingBoxes(predictions.map { ReconhecimentoFacialFragment.Prediction(RectF(it.boundingBox).also { r -> boundingBoxTransform.mapRect(r) }, if (it.personID == 0L && personToUse != null) personToUse.personName else it.personName) })
            if (predictions.isNotEmpty()) {
                // When faces return after a gap longer than the timeout, any pending camera hide
                // is cancelled.
                if (System.currentTimeMillis() - lastFaceDetectedTime > FACE_DETECTION_TIMEOUT) {
                    handlerCamera.removeCallbacks(hideCameraRunnable)
                    ishandlerCameraActive = false
                }
                lastFaceDetectedTime = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - lastFaceDetectedTime > FACE_DETECTION_TIMEOUT) {
                countDownTimer?.cancel()
                isCountdownRunning = false
                // The flag keeps the hide from being posted again on every empty frame; it fires
                // once, 3000 ms later.
                if (!ishandlerCameraActive) {
                    ishandlerCameraActive = true
                    handlerCamera.postDelayed(hideCameraRunnable, 3000)
                }
            }
        }
    } catch (e: Exception) {
        // Any failure is logged and shown as a toast on the main thread, and the frame is dropped.
        Log.e("ReconhecimentoFacial","1 - Erro no reconhecimento", e)
        withContext(Dispatchers.Main) { activity?.let { Toast.makeText(it.applicationContext, "1 - Erro no reconhecimento facial: ${e.message}", Toast.LENGTH_LONG).show() } }
    } finally {
        isProcessing = false
    }
}
