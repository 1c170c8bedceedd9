/*
 * Turns face images into embeddings and either stores them for a registered person or matches them
 * against the stored records. Enrollment runs through addNewImage, which crops one face, embeds it
 * and saves it, or through getPerson, which checks each detected face in order: its size, then its
 * head pose from landmarks, then that its embedding doesn't already belong to another personID.
 * getNearestPersonName embeds every face in a frame on Dispatchers.Default and looks up the
 * nearest stored embedding. Both lookups use a threshold chosen from the verification mode given
 * at construction, and vMensagemAviso holds the latest user guidance set by getPerson.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.ReconhecimentoFacial.data.FaceImageRecord
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

class ImageVectorUseCase(
    private val mediapipeFaceDetector: MediapipeFaceDetector,
    private val imagesVectorDB: ImagesVectorDB,
    private val faceNet: FaceNet,
    private val modoVerificacao: Repn.RepModoVerificacao
) {
    /**
     * Indices into the first face's landmark list, read by estimateYawFromLandmarks together with
     * the mouth-corner indices 61 and 291.
     */
    val LEFT_EYE_INDEX = 23
    val RIGHT_EYE_INDEX = 249
    val NOSE_TIP_INDEX = 1

    /**
     * Only getPerson writes this, once for each face it processes, so it reflects the last face
     * checked; a frame with no detected face leaves the previous message in place.
     */
    var vMensagemAviso: String = ""

    /**
     * A personID of 0 with a score of 0 is used for faces that were not matched to anyone.
     */
    data class FaceRecognitionResult (
        val personID: Long,
        val personName: String,
        val boundingBox: Rect,
        val score: Float
    )

    /**
     * A detector failure is passed on as the same exception, and a success always returns true;
     * the cropped bitmap is recycled only after it has been embedded and saved.
     */
    suspend fun addNewImage(personID: Long, personName: String, imageUri: Uri): Result<Boolean>{
        // Get a cropped face from the given image!
        val getCroppedFaceResult = mediapipeFaceDetector.getCroppedFace(imageUri)
        if (getCroppedFaceResult.isFailure){
            // The `!!` cannot fail here, because isFailure guarantees that an exception is
            // present.
            return Result.failure(getCroppedFaceResult.exceptionOrNull()!!)
        }
        val croppedFace = getCroppedFaceResult.getOrThrow()

        // Get the FaceNet embedding for the Bitmap
        val embedding = faceNet.getFaceEmbedding(croppedFace)

        val faceImageRecord = FaceImageRecord(
            personID = personID,
            personName = personName,
            constructorEmbedding = embedding
        )

        // Save the imageRecord to the database
        imagesVectorDB.addFaceImageRecord(faceImageRecord)

        // Release bitmap as its not usable anymore
        croppedFace.recycle()

        return Result.success(true)
    }

    // Recognizes every detected face and returns the nearest registered person for each
    suspend fun getNearestPersonName(frameBitmap: Bitmap): List<FaceRecognitionResult>{
        return withContext(Dispatchers.Default){
            // Each element pairs a cropped face bitmap (first) with its bounding box in the frame
            // (second).
            val boundingBoxesWithCroppedFaces = mediapipeFaceDetector.getFirstCroppedFaces(frameBitmap)
            boundingBoxesWithCroppedFaces.map {
                val faceEmbedding = faceNet.getFaceEmbedding(it.first)
                val nearestPerson = imagesVectorDB.getNearestEmbeddingPersonName(faceEmbedding,getVerificationThreshold())
                // A null lookup becomes a "Não reconhecido" result that keeps the face's bounding
                // box.
                if (nearestPerson == null){
                    FaceRecognitionResult(0,"Não reconhecido", it.second,0f)
                } else {
                    FaceRecognitionResult(nearestPerson.personID, nearestPerson.personName, it.second, nearestPerson.score)
                }
            }
        }
    }

    /**
     * Yaw is the horizontal offset of the nose tip from the midpoint between the eyes, weighted
     * 0.7, plus the offset of the mouth centre, weighted 0.3, both divided by the distance between
     * the eyes. For example, eyes at x 0.4 and 0.6 give a centre of 0.5 and a distance of 0.2; a
     * nose at 0.46 adds -0.14 and a mouth centre at 0.48 adds -0.03, so yaw is -0.17, which gives
     * ESQUERDA.
     */
    private fun estimateYawFromLandmarks(
        result: FaceLandmarkerResult,
    ): ModoImagem {

        val faces = result.faceLandmarks()

        if (faces.isEmpty())
            return ModoImagem.FRONTAL

        var modoImagem: ModoImagem = ModoImagem.FRONTAL

        val f = faces[0]

        val leftEye   = f[LEFT_EYE_INDEX]
        val rightEye  = f[RIGHT_EYE_INDEX]
        val noseTip   = f[NOSE_TIP_INDEX]
        val leftMouth = f[61]
        val rightMouth= f[291]

        val eyeCenterX   = (leftEye.x() + rightEye.x()) / 2f
        val mouthCenterX = (leftMouth.x() + rightMouth.x()) / 2f

        val eyeDistance = abs(rightEye.x() - leftEye.x())
        // Nearly coincident eyes would make the division below blow up, so the pose is treated as
        // frontal.
        if (eyeDistance < 0.01f) {
            modoImagem = ModoImagem.FRONTAL
            return modoImagem
        }

        val yaw =
            (noseTip.x() - eyeCenterX) / eyeDistance * 0.7f +
                    (mouthCenterX - eyeCenterX) / eyeDistance * 0.3f

        // Yaw from -0.12 to 0.12 inclusive is FRONTAL, and so are the exact values -0.25 and 0.25,
        // because none of the strict comparisons match them.
        modoImagem =
            if (yaw < -0.12f && yaw > -0.25f)
                ModoImagem.ESQUERDA
            else if (yaw < -0.25f)
                ModoImagem.MUITO_ESQUERDA
            else if (yaw > 0.12f && yaw < 0.25f)
                ModoImagem.DIREITA
            else if (yaw > 0.25f)
                ModoImagem.MUITO_DIREITA
            else
                ModoImagem.FRONTAL

        return modoImagem
    }

    /**
     * An empty list means no face passed the checks, and vMensagemAviso tells why the last face
     * failed; each face that passes adds an unrecognised placeholder with its bounding box.
     */
    suspend fun getPerson(
        frameBitmap: Bitmap,
        mode: ModoImagem,
        personID: Long = 0
    ): List<FaceRecognitionResult>
    {
        val results = mediapipeFaceDetector.getFirstCroppedFaces(frameBitmap)

        val output = mutableListOf<FaceRecognitionResult>()

        // Área total da imagem (tela)
        val imageArea = frameBitmap.width * frameBitmap.height

        for ((faceBitmap, boundingBox) in results) {
            try {

                // --- cálculo do tamanho do rosto ---

                val faceArea = boundingBox.width() * boundingBox.height()
                // For example, a 640x480 frame has 307200 pixels and a 200x200 face has 40000,
                // which gives a ratio of about 0.13; that is inside the accepted 0.11 to 0.25
                // band.
                val faceRatio = faceArea.toFloat() / imageArea.toFloat()

                val mensagem = when {

                    faceRatio < 0.11f ->
                        "Aproxime mais o rosto da câmera"

                    faceRatio > 0.25f ->
                        "Afaste um pouco o rosto da câmera"

                    boundingBox.width() < 100 || boundingBox.height() < 100 ->
                        "Rosto muito pequeno para reconhecimento"

                    else -> ""
                }

                vMensagemAviso = mensagem

                if (mensagem.isNotEmpty()){
                    continue
                }

                // Landmarks are taken from the cropped face bitmap, not from the whole frame.
                val landmarks = mediapipeFaceDetector
                    .getLandMarksFace(faceBitmap)
                    .getOrNull() ?: run {
                    vMensagemAviso = "Não foi possível detectar os pontos do rosto"
                    continue
                }

                // --- detectar ângulo ---

                val direction = estimateYawFromLandmarks(landmarks)

                // The pose must equal the requested mode exactly, so asking for ESQUERDA rejects a
                // MUITO_ESQUERDA face.
                if (direction != mode) {

                    vMensagemAviso = when (mode) {
                        ModoImagem.FRONTAL ->
                            "Centralize o rosto na câmera"

                        ModoImagem.ESQUERDA ->
                            "Vire o rosto um pouco para a esquerda"

                        ModoImagem.DIREITA ->
                            "Vire o rosto um pouco para a direita"

                        ModoImagem.MUITO_ESQUERDA ->
                            "Vire todo o rosto para a esquerda"

                        ModoImagem.MUITO_DIREITA ->
                            "Vire todo o rosto para a direita"
                    }

                    continue
                }

                // --- reconhecimento facenet ---

                val faceEmbedding = faceNet.getFaceEmbedding(faceBitmap)

                val nearestPerson =
                    imagesVectorDB.getNearestEmbeddingPersonName(
                        faceEmbedding,
                        getVerificationThreshold()
                    )

                Log.d("CADASTRO FACIAL","FaceNet resultado: " + nearestPerson?.personID)
                Log.d("CADASTRO FACIAL","Cadastrando personID: " + personID)
                Log.d("CADASTRO FACIAL","faceRatio: " + faceRatio)

                // The face is accepted when no stored match is found or when the match is the
                // person being enrolled; personID defaults to 0.
                if (nearestPerson?.personID != personID &&
                    nearestPerson?.personID != null) {

                    vMensagemAviso =
                        "Face já cadastrada em outro funcionário"

                } else {

                    vMensagemAviso = ""

                    output.add(
                        FaceRecognitionResult(
                            0L,
                            "Não reconhecido",
                            boundingBox,
                            0f
                        )
                    )
                }

            } finally {

                // This runs on every path, including each continue, so the face bitmaps must not
                // be used after the loop.
                faceBitmap.recycle()

            }
        }

        return output
    }

    /**
     * A stricter mode gives a higher threshold, and the when covers all three modes without an
     * else.
     */
    private fun getVerificationThreshold():Float{
            return  when(modoVerificacao){
                Repn.RepModoVerificacao.CRITERIOSA -> 0.75f
                Repn.RepModoVerificacao.NORMAL -> 0.725f
                Repn.RepModoVerificacao.BAIXA -> 0.7f
            }
    }

    fun removeImages(personID: Long) {
        imagesVectorDB.removeFaceRecordsWithPersonID(personID)
    }

    /**
     * Returns a mutable copy of the records stored for that person.
     */
    fun getImages(personID: Long): MutableList<FaceImageRecord> {
        return imagesVectorDB.getImages(personID).toMutableList()
    }

    fun removeAll(){
        imagesVectorDB.removeAll()
    }

}
