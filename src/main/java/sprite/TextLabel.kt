/*
 * Draws its text with one anti-aliased paint whose colour and size the setters change. The text
 * starts empty, and each animation step does nothing.
 */
package sprite

import android.graphics.Canvas
import android.graphics.Paint
import engine.Sprite

/**
 * One line of text; its position is the left end of the baseline.
 */
class TextLabel : Sprite() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var text = ""

    fun setText(text: String) {
        this.text = text
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    fun setSize(size: Float) {
        paint.textSize = size
    }

    override fun draw(canvas: Canvas) {
        canvas.drawText(text, position.x, position.y, paint)
    }

    override fun onAnimate(deltaTime: Float) {
    }
}
