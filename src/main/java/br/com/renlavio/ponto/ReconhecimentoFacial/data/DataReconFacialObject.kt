/*
 * Keeps person and face-image records in memory as two read-only lists, replacing a list wholesale
 * on each add or removal. Images link to people only through personID, so removing a person leaves
 * its images until removeFaceRecordsWithPersonID runs.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

// --- 1. Simulação do banco de dados em memória (objeto singleton) ---
object DataReconFacialObject {
    /**
     * Each change assigns a new list, so lists already returned by persons or images stay as they
     * were.
     */
    private var personRecords: List<PersonRecord> = listOf()
    private var imageRecords: List<FaceImageRecord> = listOf()

    // Propriedades para acesso externo (somente leitura)
    val persons: List<PersonRecord>
        get() = personRecords

    val images: List<FaceImageRecord>
        get() = imageRecords


    fun imageRemoveAll(){
        imageRecords = listOf()
    }

    fun personRemoveAll(){
        personRecords = listOf()
    }

    // --- Métodos para PESSOA ---

    fun addPerson(personID: Long, name: String, numImages: Long){
        personRecords += PersonRecord(personID, name, System.currentTimeMillis())
    }

    fun getPerson(id: Long): PersonRecord? {
        return personRecords.find { it.personID == id }
    }

    fun addPerson(person: PersonRecord): Long {
        // IDs are not checked for duplicates; both records are kept and getPerson returns the
        // first.
        personRecords += person
        return person.personID
    }

    fun removePerson(personID: Long) {
        personRecords = personRecords.filter { it.personID != personID }
    }

    fun getPersonCount(): Long {
        return personRecords.size.toLong()
    }


    // --- Métodos para IMAGENS ---

    fun insertImage(personId: Long, name: String, id: Long, faceEmbedding: FloatArray) {
        // Score starts at 0; FaceImageRecord normalizes the embedding in place, or stores null
        // when its length is below 1e-6.
        val faceRecord = FaceImageRecord(id, personId, name, 0f, faceEmbedding)
        imageRecords += faceRecord
    }

    fun getImages(personId: Long): List<FaceImageRecord> {
        return imageRecords.filter { it.personID == personId }
    }

    fun removeFaceRecordsWithPersonID(personID: Long) {
        imageRecords = imageRecords.filter { it.personID != personID }
    }

    fun addFaceImageRecord(faceRecord: FaceImageRecord) {
        imageRecords += faceRecord
    }
}
