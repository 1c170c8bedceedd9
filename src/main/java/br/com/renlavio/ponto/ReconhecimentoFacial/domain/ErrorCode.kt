/*
 * Face-detection failure reasons, each with the Portuguese message AppException reports.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

enum class ErrorCode(val message: String) {
    FACE_DETECTOR_FAILURE("Falha na detecção do rosto."),
    MULTIPLE_FACES("Mais de um rosto na imagem."),
    NO_FACE("Nenhum rosto na imagem.")
}
