/*
 * Derives the board geometry from the view size: a cell size chosen from the shorter side, a
 * 9-by-9 grid centred in the view, a ball anchor above the grid, and two text anchors with their
 * sizes. calcCellSize picks the cell size and computeLayout turns it into positions. Everything is
 * returned in a fresh LayoutResult, which Ball receives through setLayout.
 */
package ballgame.view

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import app.util.AppUtil

/**
 * 提供球体布局计算功能
 */
object BallLayout {
    // 默认偏移量
    private val offsetCells = 3

    // 每行单元格数量，固定为9
    private val cellsPerRow = 9

    /**
     * 根据屏幕宽度计算单元格宽度
     *
     * @param context   Android 上下文，用于获取资源或执行其他操作
     * @param viewWidth 屏幕宽度
     * @return 单元格宽度
     */
    private fun calcCellWidth(context: Context, viewWidth: Int): Int {
        // 根据屏幕尺寸设置布局乘数：80% for large, 95% for phone
        val layoutMultiplier = if (AppUtil.isLargeScreen(context)) 0.8 else 0.95
        // Example: a shorter side of 1440 on a phone gives 1368 pixels of layout width and cells
        // of 152.
        val layoutWidth = (viewWidth * layoutMultiplier).toInt()
        return layoutWidth / cellsPerRow
    }

    /**
     * 测量文本高度
     *
     * @param textSize 文本大小
     * @return 文本高度
     */
    private fun measureTextHeight(textSize: Float): Float {
        val tempPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tempPaint.setTextSize(textSize)
        val metrics = tempPaint.getFontMetrics()
        // top is negative, so bottom minus top spans the full ascent plus descent of the font.
        return metrics.bottom - metrics.top
    }

    /**
     * 根据屏幕较短边计算单元格大小
     *
     * @param context       Android 上下文
     * @param shorterLength 屏幕较短边长度
     * @return 单元格大小
     */
    private fun calcCellSize(context: Context, shorterLength: Int): Float {
        var cellSize: Float
        // Above 1080 the size follows the screen, and fixed sizes apply at or below it. Under 320
        // the side is split into 9 cells, so 270 gives 30.
        if (shorterLength > 1080) {
            // 大于1080时根据屏幕宽度计算单元格大小
            cellSize = calcCellWidth(context, shorterLength).toFloat()
        } else if (shorterLength == 1080) {
            cellSize = 115f
        } else if (shorterLength >= 768) {
            cellSize = 80f
        } else if (shorterLength >= 720) {
            cellSize = 78f
        } else if (shorterLength >= 640) {
            cellSize = 68f
        } else if (shorterLength >= 600) {
            cellSize = 60f
        } else if (shorterLength >= 540) {
            cellSize = 58f
        } else if (shorterLength >= 480) {
            cellSize = 52f
        } else if (shorterLength >= 320) {
            cellSize = 35f
        } else {
            cellSize = shorterLength.toFloat() / cellsPerRow
        }
        return cellSize
    }

    /**
     * 计算布局信息
     *
     * @param context Android 上下文
     * @param viewWidth 屏幕宽度
     * @param viewHeight 屏幕高度
     * @return 包含布局信息的 LayoutResult 对象
     */
    fun computeLayout(context: Context, viewWidth: Int, viewHeight: Int): LayoutResult {
        val layout = LayoutResult()
        layout.viewWidth = viewWidth.toFloat()
        layout.viewHeight = viewHeight.toFloat()

        val shorterLength: Int = minOf(viewWidth, viewHeight)
        val cellSize = calcCellSize(context, shorterLength)
        layout.cellSize = cellSize

        // The grid is square, so gridWidth also serves as its height when centring vertically.
        val gridWidth = cellsPerRow * cellSize

        // 将两个维度的原点设置为居中
        layout.gridOrigin.x = (viewWidth - gridWidth) / 2f
        // Example: 1080 by 1920 gives cellSize 115, a grid of 1035 and an origin of (22.5, 442.5).
        layout.gridOrigin.y = (viewHeight - gridWidth) / 2f

        // 计算球体原点
        val ballOriginX = layout.gridOrigin.x + (cellsPerRow - offsetCells) * cellSize
        // ballOrigin sits 6 cells right of the grid's left edge and 1.5 cells above its top; in
        // the example that is (712.5, 270).
        val ballOriginY = layout.gridOrigin.y - (cellSize / 2f + cellSize)
        layout.ballOrigin.x = ballOriginX
        layout.ballOrigin.y = ballOriginY

        // 根据单元格大小设置文本大小
        layout.textSize = (cellSize * 0.6).toFloat()
        // 设置label区域Y坐标
        val labelHeight = measureTextHeight(layout.textSize)
        layout.origin.x = layout.gridOrigin.x
        // The label baseline sits one text size below ballOriginY, truncated to a whole pixel; in
        // the example 270 + 69 gives 339.
        layout.origin.y = (ballOriginY + layout.textSize).toInt().toFloat()

        // 输出区域
        layout.smallTextSize = layout.textSize / 2f
        val tempPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tempPaint.setTextSize(layout.smallTextSize)
        val metrics = tempPaint.getFontMetrics()
        layout.textOrigin.x = layout.gridOrigin.x
        // Adding -metrics.top, which is positive, places the small text's baseline far enough down
        // that its ascent starts just below the label's measured height.
        layout.textOrigin.y = (ballOriginY + labelHeight + -metrics.top).toInt().toFloat()

        return layout
    }

    /**
     * 布局结果类，用于存储计算出的布局信息
     */
    class LayoutResult {
        // 单元格大小
        var cellSize: Float = 0f

        // label区域原点
        var origin: PointF = PointF()

        // 输出区域原点
        var textOrigin: PointF = PointF()

        // 网格原点
        var gridOrigin: PointF = PointF()

        // 球体原点
        var ballOrigin: PointF = PointF()

        // 文本大小
        var textSize: Float = 0f

        // 较小文本大小
        var smallTextSize: Float = 0f

        // 视图宽度和高度
        var viewWidth: Float = 0f

        /**
         * viewWidth and viewHeight keep the raw sizes passed to computeLayout.
         */
        var viewHeight: Float = 0f
    }
}
