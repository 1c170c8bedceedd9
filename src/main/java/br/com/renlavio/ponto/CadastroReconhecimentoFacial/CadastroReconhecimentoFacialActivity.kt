/*
 * Registers the face of the employee chosen in the spinner. onCreate fills the spinner from
 * cadastro_funcionario_ponto and starts the front camera, whose analyzer hands each frame to
 * processaFrame on the camera executor. Rejected frames only update the on-screen warning. The
 * first accepted frame is saved to a file and added through addNewImage to get its embedding,
 * which salva stores on the main thread before closing the screen. The cadastrado flag, shared by
 * both threads, stops later frames from starting a second registration until a failure clears it.
 */
package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import br.com.renlavio.ponto.Activity.BaseActivityPonto
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ModoImagem
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import com.google.gson.Gson
import futura.android.basedados.br.BaseDados
import futura.android.mensage.br.MensagemView
import futura.android.util.br.FuncoesUteis
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Cadastro do rosto de um funcionário ativo da empresa do REP: o primeiro frame frontal aceito por
 * ImageVectorUseCase.getPerson vira o embedding FaceNet gravado em cadastro_func_recon_facial.
 */
class CadastroReconhecimentoFacialActivity : BaseActivityPonto() {

    private lateinit var spFuncionario: Spinner
    private lateinit var tvMensagem: TextView
    private lateinit var imageVectorUseCase: ImageVectorUseCase
    private val preprocessor = OptimizedFacePreprocessor.getInstance()
    /**
     * Starts with 0 so each index lines up with the spinner. Position 0 is the prompt entry, and
     * position 2 is the second employee loaded.
     */
    private val funcionarioIds = mutableListOf(0L)
    /**
     * Handed back to rotateImageProxyToBitmap on every frame so it can reuse the bitmap. Only the
     * analyzer thread writes it.
     */
    private var frameBitmap: Bitmap? = null
    /**
     * Written on the analyzer thread and cleared on the main thread in salva. Volatile makes each
     * thread see the other's change.
     */
    @Volatile
    private var cadastrado = false

    override fun getLayoutId(): Int = R.layout.activity_cadastro_reconhecimento_facial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spFuncionario = findViewById(R.id.CadastroReconhecimentoFacial_spFuncionario)
        tvMensagem = findViewById(R.id.CadastroReconhecimentoFacial_tvMensagem)
        val mRepn = FuturaMobilePontoApplication.getRepn()
        // The REP's verification mode sets how strict getPerson is when it judges a face.
        imageVectorUseCase = ImageVectorUseCase(MediapipeFaceDetector.getInstance(this), ImagesVectorDB(),
            FaceNet.getInstance(this), mRepn.mobileModoVerificacao)

        // Funcionários ativos da empresa do REP; a primeira linha pede a escolha.
        val nomes = mutableListOf(getString(R.string.selecione_funcionario))
        // The do-while reads a row before calling moveToNext, so this relies on select returning a
        // cursor already on its first row, or null. With null, the spinner holds only the prompt.
        BaseDados.getInstance().select("select _id, razao_social from cadastro_funcionario_ponto"
                + " where fk_empresa = ? and status = 1 order by razao_social",
            arrayOf(mRepn.empresaInteger.toString()))?.use { cursor ->
            do {
                funcionarioIds.add(cursor.getLong(0))
                nomes.add(cursor.getString(1))
            } while (cursor.moveToNext())
        }
        spFuncionario.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, nomes)

        startCamera()
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(findViewById<PreviewView>(R.id.CadastroReconhecimentoFacial_preview).surfaceProvider)
                // KEEP_ONLY_LATEST drops frames that arrive while one is being processed and keeps
                // only the newest. RGBA_8888 is the format the bitmap conversion reads.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                // processaFrame runs on this shared executor, not on the UI thread, so it posts
                // every view change with runOnUiThread.
                analysis.setAnalyzer(CameraResourceShared.cameraExecutor) { imageProxy ->
                    try {
                        frameBitmap = preprocessor.rotateImageProxyToBitmap(imageProxy, frameBitmap)
                        processaFrame(frameBitmap!!)
                    } finally {
                        // CameraX sends no further frame until this one is closed, so it is closed
                        // even when processing throws.
                        imageProxy.close()
                    }
                }
                val provider = providerFuture.get()
                // Removes use cases already bound to the process-wide provider before binding this
                // screen's preview and analysis.
                provider.unbindAll()
                // Bound to this activity's lifecycle, so the camera stops and releases with the
                // screen.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            } catch (e: Exception) {
                MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Um frame da câmera (o analisador chama aqui). Enquanto getPerson recusa o rosto mostra o aviso dele;
     * o primeiro rosto aceito é gravado para o funcionário escolhido.
     */
    fun processaFrame(frame: Bitmap) {
        val funcionarioId = funcionarioIds[spFuncionario.selectedItemPosition]
        // Nothing is done until an employee is chosen (id 0 is the prompt) or after a registration
        // has started.
        if (cadastrado || funcionarioId == 0L) return

        // runBlocking holds the analyzer thread until getPerson returns. Frames that arrive in the
        // meantime are dropped by the backpressure strategy.
        val rostos = runBlocking { imageVectorUseCase.getPerson(frame, ModoImagem.FRONTAL, funcionarioId) }
        // An empty result means the face was refused. The use case's warning is shown and the next
        // frame tries again.
        if (rostos.isEmpty()) {
            val aviso = imageVectorUseCase.vMensagemAviso
            runOnUiThread { tvMensagem.text = aviso }
            return
        }
        // Set before the slow work, so frames arriving meanwhile stop at the guard above.
        cadastrado = true
        // O embedding vem de addNewImage (imagem do frame em arquivo), como o use case guarda os rostos.
        val arquivo = File(cacheDir, "cadastro_rosto.png")
        // Every registration overwrites the same cache file. PNG is lossless, so the quality value
        // 100 has no effect.
        arquivo.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val nome = spFuncionario.selectedItem.toString()
        PersonUseCase(PersonDB()).addPerson(funcionarioId, nome)
        // Earlier images are removed first, so the last image after addNewImage is the one just
        // added and lastOrNull takes its embedding.
        imageVectorUseCase.removeImages(funcionarioId)
        val resultado = runBlocking { imageVectorUseCase.addNewImage(funcionarioId, nome, Uri.fromFile(arquivo)) }
        val embedding = imageVectorUseCase.getImages(funcionarioId).lastOrNull()?.faceEmbedding
        // Clearing the flag lets the next frame retry. The message may be null when the failure is
        // a missing embedding rather than a failed result.
        if (resultado.isFailure || embedding == null) {
            cadastrado = false
            runOnUiThread { tvMensagem.text = resultado.exceptionOrNull()?.message }
            return
        }
        // salva shows a Toast or a message and finishes the activity, so it must run on the main
        // thread.
        runOnUiThread { salva(funcionarioId.toInt(), embedding) }
    }

    /**
     * Inativa os rostos anteriores do funcionário e grava o novo (dados_rosto = lista JSON de floats).
     */
    private fun salva(funcionarioId: Int, embedding: FloatArray) {
        try {
            val cadastroDB = CadastroFuncionarioReconFacialDB()
            // Earlier faces are inactivated before the insert, which leaves the new face as the
            // employee's only active one.
            cadastroDB.inativaAll(funcionarioId)
            val cadastro = CadastroFuncionarioReconFacial()
            cadastro.setFkCadastro(funcionarioId)
            // Gson turns the FloatArray into a JSON number array such as [0.12,-0.4,...].
            cadastro.setDadosRosto(Gson().toJson(embedding))
            cadastroDB.save(cadastro)
            // Faz o próximo inicializarReconhecimento recarregar os rostos.
            CameraResourceShared.isNewFace = true
            Toast.makeText(this, R.string.rosto_cadastrado, Toast.LENGTH_LONG).show()
            // Closes the screen only after a successful save. On failure the screen stays open and
            // the flag is cleared, so a new frame can register again.
            finish()
        } catch (e: Exception) {
            cadastrado = false
            MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO)
        }
    }
}
