package br.com.renlavio.ponto.ReconhecimentoFacial.data

import kotlin.math.sqrt

class FaceMathUtils {
    companion object {

        /**
         * Normaliza um vetor de embeddings (para comprimento unitário L2-Norm) in-place.
         */
        @JvmStatic
        fun normalizeVector(vector: FloatArray): FloatArray? {
            var magnitude = 0f
            for (v in vector) {
                magnitude += v * v
            }
            magnitude = sqrt(magnitude)
            if (magnitude < 1e-6f) return null

            // Vectors already of length 1 within 1e-6 are left unchanged.
            if (!(magnitude >= 0.999999f && magnitude <= 1.000001f)) {
                for (i in vector.indices) {
                    vector[i] = vector[i] / magnitude
                }
            }
            return vector
        }

        /**
         * Função para calcular a similaridade do cosseno entre dois vetores assumindo
         * que 'v1' e 'v2' JÁ SÃO UNITÁRIOS.
         */
        @JvmStatic
        fun cosineSimilarityNormalized(v1: FloatArray?, v2: FloatArray?): Float {
            var dot = 0f
            if (v1 != null && v2 != null && v1.size == v2.size) {
                for (i in v1.indices) {
                    dot += v1[i] * v2[i]
                }
            }
            return dot
        }

    }
}
