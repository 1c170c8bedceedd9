/*
 * Keeps face embedding records through DataReconFacialObject and finds the stored face closest to
 * a query embedding by cosine similarity, accepting it only at or above a threshold.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

import android.util.Log

class ImagesVectorDB {

    fun addFaceImageRecord(record: FaceImageRecord) {
        DataReconFacialObject.addFaceImageRecord(record)
    }

    /**
     * Returns null when normalizing gives null, when there are no records, when no score reaches
     * the threshold, or when anything throws.
     */
    fun getNearestEmbeddingPersonName(
        embedding: FloatArray,
        threshold: Float = .7f
    ): FaceImageRecord? {
        try {
            val images = DataReconFacialObject.images

            // Normaliza uma única vez aqui
            val aNorm = FaceMathUtils.normalizeVector(embedding) ?: return null

            var bestScore = -1f
            var bestRecord: FaceImageRecord? = null

            for (record in images) {
                val score = FaceMathUtils.cosineSimilarityNormalized(aNorm, record.faceEmbedding)
                // The strict comparison keeps the first record when scores tie.
                if (score > bestScore) {
                    bestScore = score
                    bestRecord = record
                }
            }

            Log.d("CosineSimilarity", bestScore.toString())

            // Example: a best score of 0.82 with the default 0.7 returns that record with score
            // set to 0.82, while a best score of 0.65 returns null.
            return if (bestScore >= threshold) {
                bestRecord?.apply { score = bestScore }
            } else {
                null
            }
        } catch (e: Exception) {
            return null
        }
    }

    fun removeFaceRecordsWithPersonID(personID: Long) {
        DataReconFacialObject.removeFaceRecordsWithPersonID(personID)
    }

    fun removeAll() {
        DataReconFacialObject.imageRemoveAll()
    }

    fun getImages(personID: Long): List<FaceImageRecord> {
        return DataReconFacialObject.getImages(personID)
    }
}
