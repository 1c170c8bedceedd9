package br.com.renlavio.ponto.ReconhecimentoFacial

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.TestSupport
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Face punch from MainActivity's manual screen: Ana (10) has her face registered; the camera's frames are fed by hand. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReconhecimentoFacialTest {

    private lateinit var main: MainActivity

    @Before
    fun prepara() {
        TestSupport.reconhecimentoFacial()
        TestSupport.cadastraRosto(1, TestSupport.rosto(0, 200))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The manual screen's batidaManual loads the faces and creates the FaceDetectionManager.
        espera(300)
    }

    @After
    fun fecha() = CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSED)

    private fun espera(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun campo(objeto: Any, nome: String): Any =
        objeto.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(objeto)!!

    private fun fragmento() = main.supportFragmentManager.findFragmentByTag("mFragmentReconhecimento") as ReconhecimentoFacialFragment

    /** Frames to the fragment's CameraX analyzer, with the camera open, at most one per 200 ms as it takes them. */
    private fun analisa(rosto: Bitmap) {
        val fragment = fragmento()
        fragment.isCameraActive = true
        CameraResourceShared.updateCameraStatus(CameraState.Type.OPEN)
        val analyzer = campo(fragment, "analyzer") as ImageAnalysis.Analyzer
        repeat(3) {
            Thread.sleep(210)
            analyzer.analyze(TestSupport.frame(rosto))
            TestSupport.espera { !fragment.isProcessing }
        }
        espera(2100)
    }

    private fun confirmacao(): Intent? = generateSequence { shadowOf(main).nextStartedActivity }
        .firstOrNull { it.component?.className == ConfirmacaoBatidaActivity::class.java.name }

    @Test
    fun rostoCadastradoBatePonto() {
        val gerenciador = campo(main, "faceDetectionManager") as FaceDetectionManager
        gerenciador.analisarFrame(TestSupport.frame(TestSupport.rosto(0, 200)))
        espera(0)

        analisa(TestSupport.rosto(0, 220))

        val batida = confirmacao()!!
        assertEquals(10, batida.getIntExtra("batida_funcionario_ponto_id", 0))
        assertEquals(1, batida.getIntExtra("batida_funcionario_ponto_empresa_id", 0))
    }

    @Test
    fun rostoNaoCadastradoNaoBatePonto() {
        main.onExibeCamera()
        espera(0)

        analisa(TestSupport.rosto(1, 200))

        assertNull(confirmacao())
    }

    @Test
    fun funcionarioDeOutraEmpresaRecusado() {
        main.onExibeCamera()
        espera(0)

        fragmento().processRecognizedFace(30L, "Caio", null, 0.9f)

        assertEquals(main.getString(R.string.funcionario_nao_pertence_a_empresa),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(confirmacao())
    }

    @Test
    fun cameraSemFramesReiniciaATela() {
        espera(10000)

        assertEquals("Camera travou - Reiniciando App", ShadowToast.getTextOfLatestToast())
    }
}
