/*
 * Drives face-recognition punching on MainActivity under Robolectric without a real camera stream.
 * Setup enables face punch on REP 1, adds the employees and Ana's face, grants the camera
 * permission, then starts the activity and lets it load. Tests feed frames either straight to the
 * activity's faceDetectionManager or to the fragment's CameraX analyzer, both reached by
 * reflection, while the camera status is set by hand through CameraResourceShared. Results are
 * read from started intents, toasts and alert dialogs. After each test the status goes back to
 * CLOSED, so no test starts with the previous one's OPEN or CLOSING.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.TestSupport
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity
import br.com.renlavio.ponto.usecase.ControleReconhecimentoFacialUseCase
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Face punch from MainActivity's manual screen: Ana (10) has her face registered; the camera's frames are fed by hand. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReconhecimentoFacialTest {

    private lateinit var main: MainActivity

    @Before
    fun prepara() {
        TestSupport.reconhecimentoFacial()
        // Registers drawing variant 0 at width 200 for spinner position 1, which is Ana; variant 1
        // stays unregistered unless a test adds it.
        TestSupport.cadastraRosto(1, TestSupport.rosto(0, 200))
        // Granted before the activity is built, so its start already finds the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The manual screen's batidaManual loads the faces and creates the FaceDetectionManager.
        espera(300)
    }

    @After
    fun fecha() = CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSED)

    private fun espera(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * getDeclaredField looks only at the object's own class, not at inherited fields; a null value
     * fails with a NullPointerException.
     */
    private fun campo(objeto: Any, nome: String): Any =
        objeto.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(objeto)!!

    /**
     * Looked up by tag on every call, so a replaced fragment is found instead of a stale
     * reference.
     */
    private fun fragmento() = main.supportFragmentManager.findFragmentByTag("mFragmentReconhecimento") as ReconhecimentoFacialFragment

    /** The fragment's CameraX analyzer, with the camera open. */
    private fun analyzer(): ImageAnalysis.Analyzer {
        // Puts both the fragment and the shared status into the open-camera state before frames
        // are fed.
        fragmento().isCameraActive = true
        CameraResourceShared.updateCameraStatus(CameraState.Type.OPEN)
        return campo(fragmento(), "analyzer") as ImageAnalysis.Analyzer
    }

    /** Frames to the analyzer, at most one per 200 ms as it takes them. */
    private fun analisa(vararg rostos: Bitmap) {
        val analyzer = analyzer()
        for (rosto in rostos) {
            // 210 ms keeps each frame past the 200 ms spacing the analyzer accepts, so none is
            // dropped as too early.
            Thread.sleep(210)
            analyzer.analyze(TestSupport.frame(rosto))
            // Pumps the main looper until the fragment finishes this frame, so the frames are
            // judged one at a time and in order.
            TestSupport.espera { !fragmento().isProcessing }
        }
        // 2.1 s of main-looper time after the last frame covers the 1 s countdown set by
        // reconhecimentoFacial and the posts that follow it.
        espera(2100)
    }

    /** CameraX keeps, across tests, the cameras it found when it started: it starts again at its next use. */
    private fun reiniciaCameraX() {
        // shutdownAsync returns a future; waiting for it to complete makes the next getInstance
        // start CameraX again and enumerate the cameras registered at that point.
        val parada = ProcessCameraProvider.getInstance(main).get().shutdownAsync()
        TestSupport.espera { parada.isDone }
    }

    /**
     * Pulls started intents until one targets the given class; intents for other screens ahead of
     * it are consumed, and null means none matched.
     */
    private fun iniciada(tela: Class<*> = ConfirmacaoBatidaActivity::class.java): Intent? =
        generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == tela.name }

    @Test
    fun rostoCadastradoBatePonto() {
        // Feeds one frame of the registered drawing straight to the activity's manager; the
        // zero-length idle then runs whatever it posted.
        val gerenciador = campo(main, "faceDetectionManager") as FaceDetectionManager
        gerenciador.analisarFrame(TestSupport.frame(TestSupport.rosto(0, 200)))
        espera(0)

        // Width 220 differs from the registered 200, so the match must hold for a scaled copy of
        // the face rather than the identical frame.
        val rosto = TestSupport.rosto(0, 220)
        analisa(rosto, rosto, rosto)

        val batida = iniciada()!!
        // The confirmation intent must carry Ana's id 10 and company 1.
        assertEquals(10, batida.getIntExtra("batida_funcionario_ponto_id", 0))
        assertEquals(1, batida.getIntExtra("batida_funcionario_ponto_empresa_id", 0))
    }

    @Test
    fun rostoNaoCadastradoNaoBatePonto() {
        main.onExibeCamera()
        espera(0)

        // Variant 1 moves the eyes and mouth and is not registered in this test, so no
        // confirmation screen may start.
        val rosto = TestSupport.rosto(1, 200)
        analisa(rosto, rosto, rosto)

        assertNull(iniciada())
    }

    @Test
    fun outraPessoaNoMeioDaSequenciaNaoEConfirmada() {
        // Registers variant 1 for list position 2 (Bia), so the third frame shows a known but
        // different person.
        TestSupport.cadastraRosto(2, TestSupport.rosto(1, 200))
        ControleReconhecimentoFacialUseCase().inicializarReconhecimento(true)
        main.onExibeCamera()
        espera(0)

        val ana = TestSupport.rosto(0, 220)
        // Two frames of Ana, then one of Bia: a change of person within the sequence must confirm
        // neither.
        analisa(ana, ana, TestSupport.rosto(1, 220))

        assertNull(iniciada())
    }

    @Test
    fun frameQueNaoConverteNaoParaOReconhecimento() {
        main.onExibeCamera()
        espera(0)
        val analyzer = analyzer()
        // Every method except close throws, so reading the frame fails inside the analyzer while
        // closing it still succeeds.
        val quebrado = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, metodo, _ ->
            if (metodo.name == "close") null else throw IllegalStateException("frame inválido")
        } as ImageProxy

        // CameraX calls the analyzer on its executor's thread, which has no Looper.
        var erro: Throwable? = null
        // erro stays null only if analyze catches the failure itself on this thread that has no
        // Looper.
        thread { try { analyzer.analyze(quebrado) } catch (e: Throwable) { erro = e } }.join()
        espera(0)

        assertNull(erro)
        // The failure reaches the user as a toast carrying the exception message, and isProcessing
        // is cleared so later frames are not blocked.
        assertEquals("0 - Erro no reconhecimento facial: frame inválido", ShadowToast.getTextOfLatestToast())
        assertFalse(fragmento().isProcessing)
    }

    @Test
    fun funcionarioDeOutraEmpresaRecusado() {
        main.onExibeCamera()
        espera(0)

        // Caio (30) belongs to company 2 while the REP belongs to company 1, so the fragment must
        // refuse with the alert and start no confirmation.
        fragmento().processRecognizedFace(30L, "Caio", null, 0.9f)

        assertEquals(main.getString(R.string.funcionario_nao_pertence_a_empresa),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(iniciada())
    }

    @Test
    fun cameraSemFramesReiniciaATela() {
        // With no frames delivered, 10 s of main-looper time must bring the stall check's restart
        // toast.
        espera(10000)

        assertEquals("Camera travou - Reiniciando App", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun botoesDaTelaDeReconhecimento() {
        // Front camera stand-in, as a device reports it.
        val frontal = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Sets what CameraX reads when it enumerates a camera: front-facing lens, LIMITED hardware
        // level, sensor orientation, and 640x480 YUV and PRIVATE outputs.
        shadowOf(frontal).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(frontal).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(frontal).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(frontal).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
        shadowOf(main.getSystemService(CameraManager::class.java)).addCamera("1", frontal)
        // Restarts CameraX so it enumerates camera "1", added just above.
        reiniciaCameraX()
        main.onExibeCamera()
        espera(500)
        // The camera is still closing when the screen's stall check restarts it: it retries every second.
        CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSING)
        // 10.5 s covers the 10 s stall period plus half a second of the retries.
        espera(10500)

        // The face-registration button must start CadastroReconhecimentoFacialActivity.
        fragmento().requireView().findViewById<View>(R.id.button_cadastrar_reconhecimento).performClick()
        espera(500)
        assertNotNull(iniciada(CadastroReconhecimentoFacialActivity::class.java))

        // The manual-punch button must bring back the manual screen, whose label is then visible.
        fragmento().requireView().findViewById<View>(R.id.button_cadastrar_normal).performClick()
        espera(1000)
        val rotulo = main.findViewById<View>(R.id.MainActivity_tvBatidaManual)
        assertEquals(View.VISIBLE, rotulo.visibility)
        // The camera ends closing while the manual screen shows; the replaced screen retries no more.
        CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSED)
        espera(15000)
        // After 15 s with the camera closed, the label must end up hidden.
        assertEquals(View.GONE, rotulo.visibility)
        // Shuts CameraX down again so camera "1" is not left in its list for later tests.
        reiniciaCameraX()
    }
}
