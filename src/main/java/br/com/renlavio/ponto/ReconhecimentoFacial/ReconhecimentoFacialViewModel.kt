/*
 * Holds the facial-recognition screen's device time, Repn and service address ID as mutable
 * LiveData exposed read-only, and passes the registered-people count through from the person use
 * case.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase
import java.util.Date

class ReconhecimentoFacialViewModel(
    val personUseCase: PersonUseCase,
    val imageVectorUseCase: ImageVectorUseCase
) : ViewModel() {


    private val _deviceTime = MutableLiveData<Date>()
    val deviceTime : LiveData<Date>
        get() = _deviceTime

    private val _mRepn = MutableLiveData<Repn>()
    val mRepn : LiveData<Repn>
        get () = _mRepn

    private val _mEndPrestacaoServicoID = MutableLiveData<Int>()
    val mEndPrestacaoServicoID : LiveData<Int>
        get () = _mEndPrestacaoServicoID

    /**
     * Assigning value needs the main thread, so these setters must be called from it.
     */
    fun updateDeviceTime(time: Date) {
        _deviceTime.value = time
    }

    fun setMRepn(repn: Repn) {
        _mRepn.value = repn
    }

    fun setMEndPrestacaoServicoID(endPrestacaoServicoID: Int) {
        _mEndPrestacaoServicoID.value = endPrestacaoServicoID
    }

    /**
     * Read straight from the use case on each call, not cached or observed through LiveData.
     */
    fun getNumPeople() : Long {
        return personUseCase.getCount()
    }

}
