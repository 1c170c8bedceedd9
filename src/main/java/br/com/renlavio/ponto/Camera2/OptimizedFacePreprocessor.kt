package br.com.renlavio.ponto.Camera2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Conversões de imagem do reconhecimento facial: frame da câmera (RGBA_8888) para bitmap em pé,
 * recorte do rosto e entrada 160x160x3 em float do FaceNet. Uma instância por processo.
 */
class OptimizedFacePreprocessor private constructor() {

    companion object {
        private const val FACENET_SIZE = 160

        @Volatile private var instance: OptimizedFacePreprocessor? = null

        fun getInstance(): OptimizedFacePreprocessor {
            return instance ?: synchronized(this) {
                instance ?: OptimizedFacePreprocessor().also { instance = it }
            }
        }
    }

    private var frameBytes = ByteArray(0)
    private var framePixels = IntArray(0)
    private val cropPaint = Paint().apply { isFilterBitmap = true }

    /**
     * Copia o plano RGBA do frame num bitmap girado por rotationDegrees (sentido horário), reaproveitando
     * reuse quando ele tem o tamanho do resultado.
     */
    @Synchronized
    fun rotateImageProxyToBitmap(imageProxy: ImageProxy, reuse: Bitmap?): Bitmap {
        val w = imageProxy.width
        val h = imageProxy.height
        val graus = imageProxy.imageInfo.rotationDegrees
        val plane = imageProxy.planes[0]
        val buffer = plane.buffer
        buffer.rewind()
        if (frameBytes.size != buffer.remaining()) frameBytes = ByteArray(buffer.remaining())
        buffer.get(frameBytes)
        if (framePixels.size != w * h) framePixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = y * plane.rowStride + x * plane.pixelStride
                val cor = ((frameBytes[p + 3].toInt() and 0xFF) shl 24) or ((frameBytes[p].toInt() and 0xFF) shl 16) or
                        ((frameBytes[p + 1].toInt() and 0xFF) shl 8) or (frameBytes[p + 2].toInt() and 0xFF)
                val i = when (graus) {
                    90 -> x * h + (h - 1 - y)
                    180 -> (h - 1 - y) * w + (w - 1 - x)
                    270 -> (w - 1 - x) * h + y
                    else -> y * w + x
                }
                framePixels[i] = cor
            }
        }
        val rw = if (graus % 180 == 0) w else h
        val rh = if (graus % 180 == 0) h else w
        val bitmap = reuse?.takeIf { !it.isRecycled && it.width == rw && it.height == rh }
            ?: Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(framePixels, 0, rw, 0, 0, rw, rh)
        return bitmap
    }

    /**
     * Desenha a região rect de src esticada sobre todo dst (160x160) e devolve dst.
     */
    fun cropToExistingBitmap(src: Bitmap, rect: Rect, dst: Bitmap): Bitmap {
        Canvas(dst).drawBitmap(src, rect, Rect(0, 0, dst.width, dst.height), cropPaint)
        return dst
    }

    /**
     * Entrada do FaceNet: 160x160 RGB em float (ordem nativa), padronizada pela média e desvio da própria
     * imagem (desvio mínimo 1/sqrt(n), como FaceNet.StandardizeOp).
     */
    fun preprocessToBuffer(bitmap: Bitmap): ByteBuffer {
        val imagem = if (bitmap.width == FACENET_SIZE && bitmap.height == FACENET_SIZE) bitmap
            else Bitmap.createScaledBitmap(bitmap, FACENET_SIZE, FACENET_SIZE, true)
        val pixels = IntArray(FACENET_SIZE * FACENET_SIZE)
        imagem.getPixels(pixels, 0, FACENET_SIZE, 0, 0, FACENET_SIZE, FACENET_SIZE)
        if (imagem !== bitmap) imagem.recycle()
        val valores = FloatArray(pixels.size * 3)
        for (i in pixels.indices) {
            valores[i * 3] = (pixels[i] shr 16 and 0xFF).toFloat()
            valores[i * 3 + 1] = (pixels[i] shr 8 and 0xFF).toFloat()
            valores[i * 3 + 2] = (pixels[i] and 0xFF).toFloat()
        }
        val media = valores.average()
        var soma = 0.0
        for (v in valores) soma += (v - media) * (v - media)
        val desvio = max(sqrt(soma / valores.size), 1.0 / sqrt(valores.size.toDouble()))
        val buffer = ByteBuffer.allocateDirect(valores.size * 4).order(ByteOrder.nativeOrder())
        for (v in valores) buffer.putFloat(((v - media) / desvio).toFloat())
        buffer.rewind()
        return buffer
    }

    /**
     * Libera as áreas de trabalho do frame; a próxima conversão as cria de novo.
     */
    @Synchronized
    fun release() {
        frameBytes = ByteArray(0)
        framePixels = IntArray(0)
    }
}
