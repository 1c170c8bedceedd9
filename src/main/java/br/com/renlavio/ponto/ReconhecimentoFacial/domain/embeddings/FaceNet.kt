package br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

import java.io.Closeable

import kotlin.math.sqrt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.TensorOperator
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import org.tensorflow.lite.support.tensorbuffer.TensorBufferFloat

/**
 * One process-wide instance owns the TFLite interpreter, which is built lazily on the first
 * embedding request.
 */
class FaceNet private constructor(private val context: Context) : Closeable {

    private val imgSize = 160
    /**
     * Sizes both the model output and the all-zero fallback embedding, so it must match the
     * model's output width.
     */
    private val embeddingDim = 512

    // Pré-processamento: apenas alinhamento de rotação
    private val preprocessor = OptimizedFacePreprocessor.getInstance()
    private val mpipe = MediapipeFaceDetector.getInstance(context)

    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null
    private var isUsingGpu = false

    init {
        Log.i("FaceNet", "FaceNet carregado. Aguardando processamento para inicializar o motor.")
    }

    companion object {
        private val TAG = "FaceNet_Singleton"

        // Estado da GPU
        private var gpuFailedPermanently = false

        // === PADRÃO SINGLETON ===
        @Volatile
        private var instance: FaceNet? = null

        fun getInstance(context: Context): FaceNet {
            // Double-checked locking, using applicationContext so that no Activity is retained.
            return instance ?: synchronized(this) {
                instance ?: FaceNet(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Inicializa o Interpreter, usando GPU quando suportada e ainda não falhou; senão, CPU otimizada
     */
    private fun initializeInterpreter(forceCpu: Boolean = false) {
        // Releases any previous interpreter and delegate before rebuilding.
        closeResources()

        val compatList = CompatibilityList()
        val options = Interpreter.Options()

        // ESTRATÉGIA: Só tenta GPU se não tiver falhado antes e forceCpu for falso
        if (!forceCpu && !gpuFailedPermanently && compatList.isDelegateSupportedOnThisDevice) {
            try {
                // The delegate is stored before the interpreter is built so that closeResources
                // can free it later.
                options.addDelegate(GpuDelegate(compatList.bestOptionsForThisDevice).also { gpuDelegate = it })
                isUsingGpu = true
                Log.i("FaceNet", "GPU Delegate configurado.")
            } catch (e: Exception) {
                Log.e("FaceNet", "Erro ao criar GPU Delegate: ${e.message}")
                gpuFailedPermanently = true
                isUsingGpu = false
            }
        } else {
            // Otimização para CPU: Threads e instruções vetoriais
            options.setNumThreads(2)
            options.setUseXNNPACK(true) // Acelera operações de deep learning na CPU
            options.setUseNNAPI(false)
            isUsingGpu = false
            Log.i("FaceNet", "Usando motor CPU (XNNPACK).")
        }

        try {
            val model = FileUtil.loadMappedFile(context, "facenet_512.tflite")
            interpreter = Interpreter(model, options)
        } catch (e: Exception) {
            // interpreter stays null, so the next call retries initialisation without GPU.
            gpuFailedPermanently = true
            Log.e("FaceNet", "Falha ao carregar modelo: ${e.message}")
        }
    }

    /**
     * Gera um embedding da face. A escolha do motor (XNNPACK vs GPU)
     * dependerá se a inicialização foi feita com sucesso.
     */
    suspend fun getFaceEmbedding(image: Bitmap): FloatArray = withContext(Dispatchers.Default) {
        try {
            // Several images may be embedded at once: the interpreter is built, run and rebuilt
            // under this instance's lock.
            synchronized(this@FaceNet) { if (interpreter == null) initializeInterpreter() }



            val imageRotated= mpipe.alignFaceRotationOnly(image)

            val byteBuffer = preprocessor.preprocessToBuffer(imageRotated)

            // 3. Inferência
            return@withContext runFaceNet(byteBuffer)[0]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A GPU failure rebuilds on CPU for good. Any other failure is logged and yields a zero
            // vector of embeddingDim instead of throwing.
            Log.e("FaceNet", "Falha ao gerar embedding: ${e.message}", e)
            synchronized(this@FaceNet) {
                if (isUsingGpu) {
                    gpuFailedPermanently = true
                    initializeInterpreter(forceCpu = true)
                }
            }
            FloatArray(embeddingDim)
        }
    }

    private fun runFaceNet(inputs: Any): Array<FloatArray> {
        val output = Array(1) { FloatArray(embeddingDim) }
        // Serialises run calls, because Dispatchers.Default may process several images
        // concurrently, and keeps a rebuild from closing the interpreter while it runs.
        synchronized(this) { // Garante thread safety
            // A missing interpreter yields an all-zero output.
            val localInterpreter = interpreter ?: return output
            localInterpreter.run(inputs, output)
        }
        return output
    }

    private fun closeResources() {
        try {
            interpreter?.close()
            gpuDelegate?.close()
        } catch (e: Exception) {
            Log.e("FaceNet", "Erro ao liberar memória: ${e.message}")
        } finally {
            interpreter = null
            gpuDelegate = null
        }
    }

    override fun close() {
        preprocessor.release()

        synchronized(this) { closeResources() }
    }

    /**
     * Per-tensor standardisation: subtract the mean, then divide by the population std, floored at
     * 1/sqrt(n). Example: [1,1,1,1] gives mean 1, std 0, divisor 0.5, so the output is all zeros
     * and there is no division by zero.
     */
    class StandardizeOp : TensorOperator {

        override fun apply(input: TensorBuffer?): TensorBuffer {

            if (input == null) {
                throw IllegalArgumentException("Input TensorBuffer must not be null")
            }

            val values = input.floatArray

            // An empty buffer makes n zero, so mean becomes NaN.
            val n = values.size.toFloat()

            var sum = 0.0
            for (x in values) {
                sum += x
            }

            val mean = (sum / n).toFloat()

            var std = 0.0
            for (x in values) {
                val delta = x - mean
                std += delta * delta
            }

            std = sqrt(std / n)

            val stdAdj = kotlin.math.max(std.toFloat(), 1.0f / sqrt(n.toDouble()).toFloat())

            val out = FloatArray(values.size)

            for (i in values.indices) {
                out[i] = (values[i] - mean) / stdAdj
            }

            // Cria o TensorBuffer de saída com o mesmo shape da entrada
            val output = TensorBufferFloat.createFixedSize(
                input.shape,
                DataType.FLOAT32
            )

            output.loadArray(out)

            return output

        }

    }
}
