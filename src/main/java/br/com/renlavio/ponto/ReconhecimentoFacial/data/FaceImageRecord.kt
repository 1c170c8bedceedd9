package br.com.renlavio.ponto.ReconhecimentoFacial.data

data class FaceImageRecord (
    var recordID: Long = 0,
    var personID: Long = 0,
    var personName: String = "",
    var score: Float = 0f,
    private val constructorEmbedding: FloatArray? = null
) {
    // Setter que normaliza o embedding automaticamente

    var faceEmbedding: FloatArray? = constructorEmbedding
        set(value) {
            // Quando o embedding 'faceEmbedding' for definido, chama a normalização
            field = value?.let { FaceMathUtils.normalizeVector(it) }
        }

    /**
     * The property initializer bypasses the setter, so this assignment is what normalises the
     * constructor embedding.
     */
    init {
        // Normaliza o embedding recebido no construtor
        this.faceEmbedding = constructorEmbedding
    }
}
