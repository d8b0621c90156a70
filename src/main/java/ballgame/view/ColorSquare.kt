/*
 * Fills a square of settable size at the sprite's position with a single colour. The colour is
 * either any colour passed in or a semi-transparent entry from a fixed eight-colour palette. It
 * has no animation, and its look changes only through its setters.
 */
package ballgame.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import engine.Sprite

/**
 * 绘制固定大小的颜色方块
 */
class ColorSquare : Sprite() {
    // 绘制颜色的画笔
    private val fillPaint = Paint()

    // 要绘制的矩形
    private val rect = RectF()

    // 方块的尺寸
    private var size = 0f

    /**
     * 绘制方块
     *
     * @param canvas 画布对象，用于绘制图形
     */
    override fun draw(canvas: Canvas) {
        // 计算方块的左上角和右下角坐标，并更新矩形大小
        val pos = position
        val left = pos.x
        val top = pos.y
        // Kotlin's indexed assignment here calls rect.set(left, top, left + size, top + size).
        rect[left, top, left + size] = top + size
        // 绘制方块
        canvas.drawRect(rect, fillPaint)
    }

    override fun onAnimate(deltaTime: Float) {
    }

    /**
     * 设置方块的颜色
     *
     * @param color 方块的新颜色
     */
    fun setColor(color: Int) {
        fillPaint.setColor(color)
    }

    /**
     * 从预定义的调色板中设置方块的颜色
     *
     * @param index 调色板中颜色的索引
     */
    fun setPaletteColor(index: Int) {
        // The index must be 0..7; any other value throws ArrayIndexOutOfBoundsException.
        fillPaint.setColor(PALETTE[index])
    }

    /**
     * 设置方块的尺寸
     *
     * @param size 方块的新尺寸
     */
    fun setSize(size: Float) {
        this.size = size
    }

    init {
        // 初始化绘制颜色的画笔
        fillPaint.setStrokeWidth(0f)
    }

    companion object {
        // 颜色调色板，定义了一些常用颜色
        private val PALETTE = intArrayOf(
            Color.MAGENTA,
            Color.GREEN,
            Color.WHITE,
            Color.rgb(115, 150, 255),
            Color.YELLOW,
            Color.RED,
            Color.rgb(255, 127, 0),
            Color.rgb(153, 235, 255)
        )

        // 初始化颜色调色板中的颜色
        // 设置每个颜色的透明度
        init {
            for (i in PALETTE.indices) {
                // The comparison sees the opaque original magenta, because each entry is rewritten
                // only after its own check.
                if (PALETTE[i] == Color.MAGENTA) {
                    // 品红半透明：alpha 为 0x64（约 39%）
                    PALETTE[i] = (0x64 shl 24) or (PALETTE[i] and 0x00FFFFFF)
                } else {
                    // 当前色50%不透明度：0xFF * 50% ≈ 0x7F
                    val alpha = 0x7F shl 24
                    // Masking with 0x00FFFFFF keeps the RGB channels and replaces only the alpha
                    // byte.
                    PALETTE[i] = alpha or (PALETTE[i] and 0x00FFFFFF)
                }
            }
        }
    }
}
