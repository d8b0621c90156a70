/*
 * Draws a columns-by-rows grid of alternating colour cells with a border. It draws either straight
 * onto the target canvas at the sprite's position or from a bitmap that is rendered once and
 * reused. setColors and setCellSize drop any cached bitmap, and draw rebuilds it lazily when
 * caching is on. The cached bitmap carries its own origin, so it lands on the same pixels as
 * direct drawing.
 */
package ballgame.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import engine.Sprite
import kotlin.math.ceil

/**
 * 用于绘制棋盘格背景的精灵，支持缓存
 */
class CheckerboardSprite(private val columns: Int, private val rows: Int) : Sprite() {
    // 棋盘的两种颜色
    private var color1 = 0

    private var color2 = 0

    // 绘制边框的颜色
    private var strokeColor = 0

    // 标志位：是否使用缓存
    private var useCache = false

    // 缓存的棋盘图像
    private var cachedTile: CachedBitmap? = null

    // 绘制棋盘的画笔
    private val paint = Paint()

    // 每个格子的大小
    private var cellSize = 1f

    init {
        // 设置画笔为填充模式
        paint.setStyle(Paint.Style.FILL)
    }

    /**
     * 绘制棋盘格背景
     *
     * @param canvas 绘制棋盘格背景的Canvas
     * @param origin 棋盘格背景的起始位置
     */
    private fun drawCheckerboard(canvas: Canvas, origin: PointF) {
        // 设置画笔为填充模式
        paint.setStyle(Paint.Style.FILL)
        paint.setColor(color1)
        paint.setColor(color2)

        // 绘制棋盘格
        var odd = false
        (0..<columns)
            .forEach { x ->
                (0..<rows)
                    .forEach { y ->
                        val cellX = origin.x + x * cellSize
                        val cellY = origin.y + y * cellSize
                        // 设置每个格子的颜色
                        paint.setColor(if (odd) color2 else color1)
                        canvas.drawRect(
                            cellX,
                            cellY,
                            cellX + cellSize,
                            cellY + cellSize,
                            paint
                        )
                        odd = !odd
                    }
            }

        // 设置边框相关数据
        val strokeWidth = cellSize / 10f
        val offset = 0f

        // 设置绘制模式
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(strokeWidth)
        paint.setColor(strokeColor)

        // 绘制方形
        canvas.drawRect(
            origin.x - offset,
            origin.y - offset,
            origin.x + columns * cellSize + offset,
            origin.y + rows * cellSize + offset,
            paint
        )
    }

    /**
     * 渲染缓存的棋盘图像
     *
     * @return 缓存的棋盘图像
     */
    private fun renderTile(): CachedBitmap {
        val borderWidth = cellSize / 10f // 边框宽度
        // Example: 9 columns of 50 pixels with a 5-pixel border give a 455-pixel-wide bitmap,
        // which leaves 2.5 pixels on each side for the outer half of the stroke.
        val width = ceil((columns * cellSize + borderWidth).toDouble()).toInt()
        val height = ceil((rows * cellSize + borderWidth).toDouble()).toInt()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val origin = PointF(borderWidth / 2, borderWidth / 2)
        drawCheckerboard(canvas, origin)

        // The stored origin is the same half-border inset, and draw subtracts it so the grid's
        // top-left corner lands on position.
        return CachedBitmap(bitmap, PointF(borderWidth / 2, borderWidth / 2))
    }

    /**
     * 清除缓存
     */
    private fun clearCache() {
        if (cachedTile == null) return
        // Recycling frees the pixel memory at once, so the reference is dropped right after and
        // the bitmap is never drawn again.
        cachedTile!!.getBitmap().recycle() // 回收 Bitmap 资源
        cachedTile = null
    }

    /**
     * 绘制棋盘格背景
     *
     * @param canvas 绘制棋盘格背景的Canvas
     */
    override fun draw(canvas: Canvas) {
        if (useCache) {
            if (cachedTile == null) {
                // Built on the first draw after the cache was cleared, using the colours and cell
                // size current at that moment.
                cachedTile = renderTile()
            }
            // 使用缓存的 Bitmap 绘制
            val bitmap = cachedTile!!
            val drawX = position.x - bitmap.getOrigin().x
            val drawY = position.y - bitmap.getOrigin().y
            canvas.drawBitmap(bitmap.getBitmap(), drawX, drawY, null)
        } else {
            drawCheckerboard(canvas, position)
        }
    }

    override fun onAnimate(deltaTime: Float) {
    }


    /**
     * 设置棋盘格背景的颜色
     *
     * @param color1      第一种颜色
     * @param color2      第二种颜色
     * @param strokeColor 边框颜色
     */
    fun setColors(color1: Int, color2: Int, strokeColor: Int) {
        this.color1 = color1
        this.color2 = color2
        this.strokeColor = strokeColor
        // Clearing the cache here keeps a cached bitmap from showing the old colours.
        clearCache()
    }

    /**
     * 设置每个格子的大小
     *
     * @param size 格子的大小
     */
    fun setCellSize(size: Float) {
        this.cellSize = size
        // The cache is cleared for the same reason, because the bitmap's size and cells depend on
        // cellSize.
        clearCache()
    }
}
