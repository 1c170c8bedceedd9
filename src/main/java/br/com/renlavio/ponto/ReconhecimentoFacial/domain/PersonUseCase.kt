/*
 * Wraps PersonDB and passes each call straight through. Only addPerson does any work, building a
 * PersonRecord stamped with the current time.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonRecord

class PersonUseCase(private val personDB: PersonDB) {

    /**
     * The add time is wall-clock milliseconds, and the returned Long is whatever
     * PersonDB.addPerson gives back.
     */
    fun addPerson(id: Long, name: String): Long {
        val personRecord = PersonRecord(
            personID = id,
            personName = name,
            addTime = System.currentTimeMillis()
        )
        return personDB.addPerson(personRecord)
    }

    fun removePerson(id: Long) {
        personDB.removePerson(id)
    }

    fun getAll(): List<PersonRecord> {
        return personDB.getAll()
    }

    fun getCount(): Long {
        return personDB.getCount()
    }

    fun getPerson(id: Long): PersonRecord {
        return personDB.getPerson(id)
    }

    fun removeAll() {
        return personDB.removeAll()
    }
}
