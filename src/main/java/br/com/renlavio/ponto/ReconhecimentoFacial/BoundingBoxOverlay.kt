package br.com.renlavio.ponto.ReconhecimentoFacial

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * Camada transparente sobre o preview que desenha as caixas dos rostos e seus nomes.
 */
class BoundingBoxOverlay(context: Context, attributeSet: AttributeSet) : SurfaceView(context, attributeSet) {

    private val boxPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val textPaint = Paint().apply {
        color = Color.GREEN
        textSize = 48f
        isAntiAlias = true
    }

    init {
        holder.setFormat(PixelFormat.TRANSPARENT)
    }

    /**
     * Redesenha a superfície com as predições; sem superfície pronta não faz nada.
     */
    fun updatePredictions(predictions: List<ReconhecimentoFacialFragment.Prediction>) {
        if (!holder.surface.isValid) return
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (prediction in predictions) {
            canvas.drawRect(prediction.bbox, boxPaint)
            canvas.drawText(prediction.label, prediction.bbox.left, prediction.bbox.top - 12f, textPaint)
        }
        holder.unlockCanvasAndPost(canvas)
    }
}
