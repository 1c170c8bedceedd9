/*
 * Robolectric tests, with native graphics, of enrolling a face in
 * CadastroReconhecimentoFacialActivity through TestSupport helpers. They cover a new face for an
 * employee who already has one, a face already enrolled for another employee, and a face too small
 * in the frame. Each test starts from TestSupport.reconhecimentoFacial. The first test also
 * reloads recognition and queries the nearest person through the same detector, embedding model
 * and verification mode the app uses.
 */
package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.widget.TextView
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import br.com.renlavio.ponto.TestSupport
import br.com.renlavio.ponto.usecase.ControleReconhecimentoFacialUseCase
import futura.android.basedados.br.BaseDados
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CadastroReconhecimentoFacialTest {

    @Before
    fun prepara() = TestSupport.reconhecimentoFacial()

    /**
     * Reads the on-screen message the activity shows instead of closing.
     */
    private fun aviso(activity: CadastroReconhecimentoFacialActivity) =
        activity.findViewById<TextView>(R.id.CadastroReconhecimentoFacial_tvMensagem).text.toString()

    @Test
    fun rostoCadastradoEReconhecidoPelaCarga() {
        // Ana's old face, and rows of Bia without face data, which the load skips.
        for ((funcionario, dados) in listOf(10 to "[1.0]", 20 to "", 20 to null)) {
            // Rows go in with raw SQL, and arrayOf<Any?> lets the null face data through.
            BaseDados.getInstance().execSQL("insert into cadastro_func_recon_facial (fk_cadastro, dados_rosto) values (?, ?)", arrayOf<Any?>(funcionario, dados))
        }

        val activity = TestSupport.cadastraRosto(1, TestSupport.rosto(0, 200))

        assertTrue(activity.isFinishing)
        assertEquals("Rosto cadastrado.", ShadowToast.getTextOfLatestToast())
        // The earlier face of employee 10 is kept, but its data now starts with "<inativo>".
        assertEquals(1, TestSupport.conta("cadastro_func_recon_facial where fk_cadastro = ? and dados_rosto like ?", "10", "<inativo>%"))
        assertEquals(2, TestSupport.conta("change where table_name = ?", "cadastro_func_recon_facial"))
        ControleReconhecimentoFacialUseCase().inicializarReconhecimento(true)
        val contexto = RuntimeEnvironment.getApplication()
        val useCase = ImageVectorUseCase(MediapipeFaceDetector.getInstance(contexto), ImagesVectorDB(),
            FaceNet.getInstance(contexto), FuturaMobilePontoApplication.getRepn().mobileModoVerificacao)
        // A second sample face finds employee 10 as the nearest match.
        assertEquals(10L, runBlocking { useCase.getNearestPersonName(TestSupport.rosto(0, 240)) }[0].personID)
    }

    @Test
    fun rostoDeOutroFuncionarioRecusado() {
        TestSupport.cadastraRosto(1, TestSupport.rosto(0, 200))
        // Recognition is reloaded so the next enrollment is compared with the face just stored.
        ControleReconhecimentoFacialUseCase().inicializarReconhecimento(true)

        val activity = TestSupport.cadastraRosto(2, TestSupport.rosto(0, 220))

        assertEquals("Face já cadastrada em outro funcionário", aviso(activity))
        // The refused screen stays open, and nothing is stored for employee 20.
        assertFalse(activity.isFinishing)
        assertEquals(0, TestSupport.conta("cadastro_func_recon_facial where fk_cadastro = ?", "20"))
    }

    @Test
    fun rostoPequenoPedeAproximar() {
        val activity = TestSupport.cadastraRosto(1, TestSupport.rosto(0, 100))

        assertEquals("Aproxime mais o rosto da câmera", aviso(activity))
        // No face row is stored for the refused sample.
        assertEquals(0, TestSupport.conta("cadastro_func_recon_facial"))
    }
}
