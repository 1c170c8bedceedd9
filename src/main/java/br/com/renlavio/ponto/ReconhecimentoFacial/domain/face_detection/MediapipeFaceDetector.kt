package br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.AppException
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ErrorCode
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.atan2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Classe que "encapsula" o MediapipeFaceDetector para ele ser uma classe Singleton.
 * Uma instância também precisa do contexto da aplicação, para ser passado pro (FaceDetector, FaceLandmark).
 */
class MediapipeFaceDetector private constructor(private val context: Context): Closeable {
    companion object {
        @Volatile private var instance: MediapipeFaceDetector? = null

        /**
         * Singleton: Obter a instância de MediapipeFaceDetector, criando se necessário.
         * context: O contexto da aplicação.
         */
        fun getInstance(context: Context): MediapipeFaceDetector {
            // This is double-checked locking, so only one instance is created even when threads
            // race here.
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton never holds on to an
                // Activity.
                instance ?: MediapipeFaceDetector(context.applicationContext).also { instance = it }
            }
        }

        /**
         * DestroyInstance: Destrói a instância e fecha o modelo TFLite
         */
        fun destroyInstance() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }



    private val modelName = "blaze_face_short_range.tflite"

    /**
     * TensorFlow Lite Model: (blaze_face_short_range).
     * BaseOptions é um objeto que define aspectos do modelo como qual modelo usar, se vai ser em GPU ou CPU, etc.
     */
    private val faceDetectorOptionsGPU by lazy {
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath(modelName)
                    .setDelegate(Delegate.GPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .build()
    }
    private val faceDetectorOptionsCPU by lazy {
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath(modelName)
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .build()
    }
    /**
     * FaceDetector: Uma instância do Mediapipe, ela é construída à partir de um objeto (FaceDetectorOptions).
     * Coisas como (RUNNING MODE), (MODEL) e delegado podem ser (CPU ou GPU) são definidos em FaceDetectorOptions.
     */
    internal val faceDetector: FaceDetector by lazy {
        try {
            // If creating the detector on the GPU throws, it falls back to the CPU with the same
            // model.
            FaceDetector.createFromOptions(context, faceDetectorOptionsGPU)
        } catch (e: Exception) {
            FaceDetector.createFromOptions(context, faceDetectorOptionsCPU)
        }
    }


    private val faceLandmarkerOptionsGPU by lazy {
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face_landmarker.task")
                    .setDelegate(Delegate.GPU)
                    .build()
            )
            .setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false)
            .setNumFaces(1)
            .build()
    }
    private val faceLandmarkerOptionsCPU by lazy {
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false)
            .setNumFaces(1)
            .build()
    }
    internal val faceLandmarker: FaceLandmarker by lazy {
        try {
            FaceLandmarker.createFromOptions(context, faceLandmarkerOptionsGPU).also {
                Log.d("MEDIAPIPE", "FaceLandmarker rodando na GPU \u2705")
            }
        } catch (e: Exception) {
            Log.w("MEDIAPIPE", "GPU indispon\u00edvel, usando CPU: ${e.message}")
            FaceLandmarker.createFromOptions(context, faceLandmarkerOptionsCPU)
        }
    }

    suspend fun getLandMarksFace(image: Bitmap): Result<FaceLandmarkerResult> = withContext(Dispatchers.Default) {
        val mpImage = BitmapImageBuilder(image).build()
        // This never returns a failure, because exceptions from detect propagate out of the
        // coroutine.
        Result.success(faceLandmarker.detect(mpImage))
    }

    /**
     * Close the instance completely
     */
    override fun close() {
        // Each close runs in runCatching so a failure in one still lets the other close.
        runCatching { faceDetector.close() }
        runCatching { faceLandmarker.close() }
        // close also clears the singleton, so the next getInstance builds new models. The lock is
        // the same companion monitor used by destroyInstance, and it is reentrant.
        synchronized(Companion) { instance = null }
    }
    /**
     * getCroppedFace: A partir do URI (uri local onde a imagem tirada pela câmera está salva),
     * Detecta-se o rosto da imagem, usando o modelo fundamental do reconhecimento facial, e então é retornado um
     * bitmap com o rosto recortado para se profundar no algoritmo de detecção.
     */
    suspend fun getCroppedFace(imageUri: Uri): Result<Bitmap> = withContext(Dispatchers.Default) {
        // 1. Abrir InputStream da URI
        val inputStream = context.contentResolver.openInputStream(imageUri)
            ?: return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))

        // 2. Decodificar o Bitmap original; um arquivo que não é imagem não decodifica
        var originalBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            ?: return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))

        // 3. Re-processar para ler Exif Orientation usando ExifInterface da AndroidX
        val exifStream = context.contentResolver.openInputStream(imageUri)
            ?: return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
        val exifInterface = exifStream.use { ExifInterface(it) }
        val orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        // Only the pure rotations are handled. Mirrored or transposed EXIF orientations, and a
        // missing tag, leave the bitmap as decoded.
        originalBitmap = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(originalBitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(originalBitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(originalBitmap, 270f)
            else -> originalBitmap
        }

        // 4. Rodar detecção de face dentro de Dispatchers.Default (ou modifique conforme necessário)
        val image = BitmapImageBuilder(originalBitmap).build()
        val result = faceDetector.detect(image).detections()


        // Exactly one face is accepted. Any other count is reported as its own error code.
        if(result.size > 1) {
            return@withContext Result.failure(AppException(ErrorCode.MULTIPLE_FACES))
        } else if(result.size == 0) {
            return@withContext Result.failure(AppException(ErrorCode.NO_FACE))
        }


        // 5. Recortar a região da face
        val boundingBox = result[0].boundingBox()
        // Faz o arredondamento do RectF pra tornar em Rect.
        val boundingBoxFixed = Rect()
        boundingBox.roundOut(boundingBoxFixed)
        if (validateRect(originalBitmap, boundingBoxFixed)) {
            val croppedBitmap = Bitmap.createBitmap(
                originalBitmap,
                boundingBoxFixed.left,
                boundingBoxFixed.top,
                boundingBoxFixed.width(),
                boundingBoxFixed.height()
            )
            Result.success(croppedBitmap)
        } else {
            Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
        }
    }

    private val FACENET_SIZE = 160
    /**
     * These are allocated once per instance and replaced only when recycled or the wrong size.
     */
    private var reusableFirstFaceBitmap = Bitmap.createBitmap(FACENET_SIZE, FACENET_SIZE, Bitmap.Config.ARGB_8888)
    private var reusableOutputBitmap = Bitmap.createBitmap(FACENET_SIZE, FACENET_SIZE, Bitmap.Config.ARGB_8888)
    private val fastPaint = Paint().apply {
        isAntiAlias = false
        // Filtering gives bilinear scaling when the crop is resized.
        isFilterBitmap = true
        isDither = true
    }

    suspend fun getFirstCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>> =
        withContext(Dispatchers.Default) {
            // The list holds zero or one face.
            listOfNotNull(getFirstCroppedFace(frameBitmap))
        }

    suspend fun getFirstCroppedFace(frameBitmap: Bitmap): Pair<Bitmap, Rect>? = withContext(Dispatchers.Default) {
        val mpImage = BitmapImageBuilder(frameBitmap).build()
        val detections = faceDetector.detect(mpImage).detections()

        for (detection in detections) {
            val boundingBox = detection.boundingBox()
            val left = boundingBox.left.toInt().coerceAtLeast(0)
            val top = boundingBox.top.toInt().coerceAtLeast(0)
            // toInt truncates toward zero, then right and bottom are clamped to the frame. For
            // example, left = -10.4 and right = 120.7 on a 100 px frame give left 0 and width 100.
            // A box starting past the edge gives a negative width and is skipped below.
            val width = (boundingBox.right.toInt().coerceAtMost(frameBitmap.width) - left)
            val height = (boundingBox.bottom.toInt().coerceAtMost(frameBitmap.height) - top)

            val faceRect = Rect(left, top, left + width, top + height)

            if (faceRect.width() <= 0 || faceRect.height() <= 0) continue

            try {
                // --- USA BITMAP REUTILIZÁVEL ---
                if (reusableFirstFaceBitmap.isRecycled ||
                    reusableFirstFaceBitmap.width != FACENET_SIZE ||
                    reusableFirstFaceBitmap.height != FACENET_SIZE) {
                    reusableFirstFaceBitmap.recycle()
                    reusableFirstFaceBitmap = Bitmap.createBitmap(FACENET_SIZE, FACENET_SIZE, Bitmap.Config.ARGB_8888)
                }

                val canvas = Canvas(reusableFirstFaceBitmap)
                val dstRect = Rect(0, 0, FACENET_SIZE, FACENET_SIZE)

                canvas.drawColor(Color.BLACK)
                // The face is stretched to 160×160 without keeping its aspect ratio. drawColor
                // clears what the previous call left behind.
                canvas.drawBitmap(frameBitmap, faceRect, dstRect, fastPaint)

                // The bitmap returned here is the shared reusableFirstFaceBitmap, so the next call
                // draws over it. A caller that keeps the face past another call must copy it
                // first.
                return@withContext Pair(reusableFirstFaceBitmap, faceRect) // Retorna bitmap reutilizável
            } catch (e: Exception) {
                continue
            }
        }

        null
    }

    suspend fun getAllCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>> = withContext(Dispatchers.Default) {
        val mpImage = BitmapImageBuilder(frameBitmap).build()
        val result = faceDetector.detect(mpImage)

        val croppedFaces = mutableListOf<Pair<Bitmap, Rect>>()

        for (detection in result.detections()) {
            val box = detection.boundingBox()

            // Aqui converte floats para Rect
            val rect = Rect()
            // roundOut floors left/top and ceils right/bottom, so the crop never loses a partial
            // pixel of the box.
            box.roundOut(rect) // arredonda para cima/baixo corretos, evitando corte incorreto

            val left = rect.left.coerceAtLeast(0)
            val top = rect.top.coerceAtLeast(0)
            // The width and height are clamped so that left + width ≤ frame width.
            // Bitmap.createBitmap throws if the area goes past the source.
            val width = rect.width().coerceAtMost(frameBitmap.width - left)
            val height = rect.height().coerceAtMost(frameBitmap.height - top)

            if (width <= 0 || height <= 0) continue

            val cropped = try {
                val croppedBitmap = Bitmap.createBitmap(frameBitmap, left, top, width, height)
                val fixedRect = Rect(left, top, left + width, top + height)
                Pair(croppedBitmap, fixedRect)
            } catch (e: Exception) {
                Log.e("FACE_CROP", "Erro ao recortar rosto: ${e.message}")
                null
            }

            if (cropped != null) {
                croppedFaces.add(cropped)
            }
        }

        croppedFaces
    }

    /**
     * Verifica se o frame contém ao menos um rosto detectado pelo modelo do MediaPipe.
     */
    suspend fun hasFace(frameBitmap: Bitmap): Boolean = withContext(Dispatchers.Default) {
        try {
            val mpImage = BitmapImageBuilder(frameBitmap).build()
            val detectionResult = faceDetector.detect(mpImage)
            detectionResult.detections().isNotEmpty()
        } catch (e: Exception) {
            Log.e("FACE_CHECK", "Erro ao verificar rosto: ${e.message}")
            false
        }
    }

    /**
     * rotateBitmap: Pega um bitmap vindo de um URI (mais precisamente uma foto tirada pela câmera), leva em conta
     * sua orientação, que depende do celular.
     */
    private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // For 90° and 270° the result has width and height swapped. The source bitmap is left as
        // is.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
    }

    /**
     * Uma verificação para ver os valores do boundingBox retornado pelo modelo.
     * cameraFrameBitmap: O bitmap da foto.
     * boundingBox: O BoundingBox do MediaPipe, já convertido para Rect.
     */
    private fun validateRect(cameraFrameBitmap: Bitmap, boundingBox: Rect): Boolean {
        // A box may end exactly on the edge: in a 100 px-wide bitmap, left 10 with width 90 gives
        // 100, the last column still inside.
        return boundingBox.left >= 0 && boundingBox.top >= 0
                && boundingBox.left + boundingBox.width() <= cameraFrameBitmap.width
                && boundingBox.top + boundingBox.height() <= cameraFrameBitmap.height
    }

    private val rotationMatrix = Matrix()
    fun alignFaceRotationOnly(croppedFaceBitmap: Bitmap): Bitmap {
        try {
            val mpImage = BitmapImageBuilder(croppedFaceBitmap).build()
            val result = faceLandmarker.detect(mpImage)

            // With no landmarks the input is returned unchanged.
            if (result.faceLandmarks().isEmpty()) return croppedFaceBitmap

            val landmarks = result.faceLandmarks()[0]

            // Landmarks 33 and 263 are used as the two eye points, and the slope of the line
            // between them gives the head roll.
            val leftEye = landmarks[33]
            val rightEye = landmarks[263]

            val deltaY = rightEye.y() - leftEye.y()
            val deltaX = rightEye.x() - leftEye.x()
            // The angle is in degrees. For example, deltaY = 0.05 and deltaX = 0.5 give atan2 ≈
            // 5.7°.
            val angleDeg = Math.toDegrees(atan2(deltaY.toDouble(), deltaX.toDouble())).toFloat()

            // Below 1.5° the input is returned as the same object, without a copy or rotation.
            if (abs(angleDeg) < 1.5f) {
                return croppedFaceBitmap
            }

            val width = croppedFaceBitmap.width
            val height = croppedFaceBitmap.height

            // --- USA BITMAP REUTILIZÁVEL ---
            if (reusableOutputBitmap.isRecycled ||
                reusableOutputBitmap.width != width ||
                reusableOutputBitmap.height != height) {
                // A bitmap returned by an earlier call is recycled here when the next input has a
                // different size. Callers must not hold the result of alignFaceRotationOnly across
                // calls.
                reusableOutputBitmap.recycle()
                reusableOutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

            rotationMatrix.reset()
            // This rotates by the opposite angle around the centre so the eyes become level. The
            // corners uncovered by the rotation stay black because of drawColor.
            rotationMatrix.postRotate(-angleDeg, width / 2f, height / 2f)

            val canvas = Canvas(reusableOutputBitmap)
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(croppedFaceBitmap, rotationMatrix, fastPaint)

            // This returns the shared reusableOutputBitmap, not a new bitmap, and the next call
            // that rotates overwrites it.
            return reusableOutputBitmap
        } catch (e: Exception) {
            Log.e("FaceNet", "Erro: ${e.message}")
            return croppedFaceBitmap
        }
    }
}
