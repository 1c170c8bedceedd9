/*
 * Rebuilds the in-memory face-recognition lists in DataReconFacialObject from the database rows,
 * at most once every nine minutes unless a reload is forced. CameraResourceShared flags decide
 * whether a call runs, and each reload clears all persons and images before it adds the rows
 * again.
 */
package br.com.renlavio.ponto.usecase

import android.util.Log
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.data.DataReconFacialObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ControleReconhecimentoFacialUseCase {

    private var ultimaExecucao: Long = 0
    private var fCadReconFacialDB = CadastroFuncionarioReconFacialDB()
    private val INTERVALO_9_MINUTOS = 9 * 60 * 1000 // 9 minutos em ms

    fun inicializarReconhecimento(init: Boolean = false) {
        Log.d("ControleReconhecimentoFacialUseCase", "1 - inicializarReconhecimento")
        val agora = System.currentTimeMillis()
        // Unless a reload is forced, nothing happens while face detection is off.
        if (!CameraResourceShared.isFaceDetector && !init) return
        if (init) { ultimaExecucao = 0 }
        // A new face resets the timer once and clears the flag, so the next reload comes straight
        // away.
        if (CameraResourceShared.isNewFace) { ultimaExecucao = 0; CameraResourceShared.isNewFace = false }
        // For example, a last run at 1,000 ms and a call at 540,000 ms gives 539,000, which is
        // under 540,000, so the call is skipped.
        if ((agora - ultimaExecucao >= INTERVALO_9_MINUTOS) || (ultimaExecucao == 0L)) {
            ultimaExecucao = agora
            DataReconFacialObject.imageRemoveAll()
            DataReconFacialObject.personRemoveAll()
            Log.d("ControleReconhecimentoFacialUseCase", "2 - Buscando Lista")
            // The !! throws if the database returns null.
            var mListFacial = fCadReconFacialDB.getAll()!!
            for (rowFacial in mListFacial) {
                // PERSON -----------
                val person = DataReconFacialObject.getPerson((rowFacial.get("id") ?: "0").toLong())
                // Rows that share an id add the person only once, so several face vectors can
                // belong to one person; a missing id becomes 0.
                if (person == null) { DataReconFacialObject.addPerson((rowFacial.get("id") ?: "0").toLong(), rowFacial.get("razao_social") ?: "", 0) }
                // ------------------
                // IMAGE ------------
                val floatArrayType = object : TypeToken<List<Float>>() {}.type
                val dadosRosto: String? =  rowFacial.get("dadosRosto")
                // A row without face data has nothing to load.
                val listDadosRosto: List<Float> = Gson().fromJson(dadosRosto ?: "", floatArrayType) ?: continue
                // The stored JSON float list becomes the face vector for that row's IdRosto.
                val arrDadosRosto: FloatArray = listDadosRosto.toFloatArray()
                DataReconFacialObject.insertImage(
                    (rowFacial.get("id") ?: "0").toLong(),
                    (rowFacial.get("razao_social") ?: ""),
                    (rowFacial.get("IdRosto") ?: "0").toLong(),
                    arrDadosRosto)
                // ------------------
            }
        }
    }
}
