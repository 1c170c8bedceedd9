/*
 * Builds the facial-recognition ViewModel, wiring fresh use cases with the shared detector and
 * FaceNet instances and the verification mode taken from the application's Repn.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

class ReconhecimentoFacialViewModelFactory(
    private val fragment: ReconhecimentoFacialFragment
) : ViewModelProvider.Factory {
    /**
     * modelClass is not checked: each call returns a ReconhecimentoFacialViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Each create call makes a new PersonDB.
        val personUseCase = PersonUseCase(PersonDB())
        val mRepn = FuturaMobilePontoApplication.getRepn()

        // requireContext throws when the fragment is not attached, so create must run while it is
        // attached.
        val applicationContext = fragment.requireContext().applicationContext
        val faceDetector = MediapipeFaceDetector.getInstance(applicationContext)
        val imageVectorUseCase = ImageVectorUseCase(faceDetector, ImagesVectorDB(), FaceNet.getInstance(fragment.requireContext()), mRepn.mobileModoVerificacao)
        return ReconhecimentoFacialViewModel(
            personUseCase,
            imageVectorUseCase
        ) as T
    }
}
