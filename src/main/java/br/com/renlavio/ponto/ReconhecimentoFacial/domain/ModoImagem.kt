/*
 * Enumerates five image modes: FRONTAL, plus two levels each of ESQUERDA and DIREITA.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

enum class ModoImagem {
    FRONTAL,
    ESQUERDA,
    DIREITA,
    MUITO_ESQUERDA,
    MUITO_DIREITA
}
