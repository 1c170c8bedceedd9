/*
 * Instance-based access to the person records held by DataReconFacialObject, each method passing
 * straight through.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

/**
 * Thin wrapper that delegates all storage to DataReconFacialObject.
 */
class PersonDB {

    fun addPerson(person: PersonRecord): Long {
        return DataReconFacialObject.addPerson(person)
    }

    fun removePerson(personID: Long) {
        DataReconFacialObject.removePerson(personID)
    }

    fun getAll(): List<PersonRecord> {
        return DataReconFacialObject.persons
    }

    fun getCount(): Long {
        return DataReconFacialObject.getPersonCount()
    }

    fun getPerson(personID: Long): PersonRecord {
        // The !! makes an unknown ID throw NullPointerException instead of returning null.
        return DataReconFacialObject.getPerson(personID)!!
    }

    fun removeAll() {
        DataReconFacialObject.personRemoveAll()
    }
}
