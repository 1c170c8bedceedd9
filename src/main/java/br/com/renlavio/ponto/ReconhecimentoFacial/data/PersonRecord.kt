/*
 * Holds one person's ID, name and add timestamp.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

data class PersonRecord(
    var personID: Long = 0L,
    var personName: String = "",
    var addTime: Long = 0L
)
