/*
 * Renders one ball from a shared sprite sheet and drives its three animations: a select bounce, a
 * path move and a grow-in on appear. The companion state (layout, bitmap, frame size, id counter)
 * is shared by every ball and must be set through setLayout and setSpriteBitmap before balls draw
 * or bounce. Each frame the owner calls onAnimate, which advances whichever animations exist;
 * their ticks change column, offsetY, scale or position and invalidate the view so draw picks up
 * the new values. The moving, appearing and selected flags feed getActionState and isInteractive.
 */
package ballgame.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.util.AppUtil
import ballgame.view.BallLayout.LayoutResult
import contract.Piece
import engine.Animation
import engine.Path
import engine.Sprite

/**
 * 表示游戏中的球体精灵。
 *
 * 该类负责：
 *  - 管理球体素材的行列位置
 *  - 控制球体的移动动画（沿路径）
 *  - 处理球体的出现动画与显示/隐藏
 *  - 管理球体的选中状态
 *  - 处理球体的渲染（使用弹力球素材）
 *
 * 类中包含两个作用域：
 *  - class scope：管理单个 Ball 实例的状态与行为
 *  - companion object scope：管理静态资源（布局、素材等）
 */
class Ball(view: View) : Sprite(), Piece {
    // 当前精灵所属的视图
    private val view: View

    // 该球体精灵的唯一标识
    private val id: Long

    // 渲染球体时使用的源矩形
    private val srcRect: Rect

    // 渲染球体时使用的目标矩形
    private val dstRect: RectF

    // 球体素材在精灵图中的行索引
    private var row: Int

    // 球体素材在精灵图中的列索引（动画帧）
    private var column: Int

    // 标记球体是否正在移动
    private var moving: Boolean

    // 标记球体是否正在出现（显示动画）
    private var appearing: Boolean

    // 标记球体是否被选中
    private var selected: Boolean

    // 用于球体路径移动的动画
    private var pathAnimation: Animation?

    // 用于控制球体选中状态下上下跳动的动画
    private var selectAnimation: Animation?

    // 用于控制球体出现时的缩放动画
    private var appearAnimation: Animation?

    // 选中动画的当前步骤
    private var step: Int

    // 球体选中动画中的垂直位移（用于跳动效果）
    private var offsetY: Float

    /**
     * 将球体精灵渲染到指定的画布上。
     *
     * @param canvas 渲染使用的画布对象。
     */
    public override fun draw(canvas: Canvas) {
        // Nothing is drawn until setSpriteBitmap has supplied a bitmap.
        if (sprite == null) {
            return
        }
        // 计算实际要绘制的目标矩形（考虑位置、缩放等因素）
        val dstWidth: Float = getLayout().cellSize
        val dstHeight: Float = getLayout().cellSize
        val originX: Float = position.x
        // offsetY adds the vertical bounce set by stepBounce and is 0 when the ball is at rest.
        val originY: Float = position.y + offsetY
        // 缩放偏移：scale 为 1 时偏移为 0
        // scale<1时(需要显示动画)，偏移量逐渐增大
        val scaleOffset = 1 - scale
        // 将球体移动到指定位置，并按比例缩小
        val dstLeft = originX + dstWidth * scaleOffset / 2
        // Example: cellSize 100 and scale 0.6 give scaleOffset 0.4, so the ball is inset 20 on
        // each side and drawn 60 wide, centred in its cell.
        val dstTop = originY + dstHeight * scaleOffset / 2
        // With useRectSize the right and bottom edges stay a full cell from the inset corner, so
        // only the position shifts while scaling; otherwise the scaled edge is truncated to whole
        // pixels.
        val dstRight: Float = if (useRectSize) (dstLeft + dstWidth) else (dstLeft + dstWidth * scale).toInt().toFloat()
        val dstBottom: Float = if (useRectSize) (dstTop + dstHeight) else (dstTop + dstHeight * scale).toInt().toFloat()

        // 设置源矩形，通过column和row来定位原素材中的区域
        srcRect.left = column * spriteSize
        // Sheet cells are square with spriteSize on each side, so column 3 and row 2 with
        // spriteSize 100 read pixels 300..400 across and 200..300 down.
        srcRect.top = row * spriteSize
        srcRect.right = srcRect.left + spriteSize
        srcRect.bottom = srcRect.top + spriteSize

        // 更新目标矩形
        dstRect.left = dstLeft
        dstRect.top = dstTop
        dstRect.right = dstRight
        dstRect.bottom = dstBottom
        // 绘制
        canvas.drawBitmap(sprite!!, srcRect, dstRect, null)
    }

    /**
     * 路径移动结束后重置球体状态。
     */
    fun reset() {
        // Runs when PathStepAnimation finishes. Nulling pathAnimation stops onAnimate from
        // advancing the finished path, and column 1 with all flags cleared makes getActionState
        // report NORMAL.
        pathAnimation = null
        moving = false
        column = 1
        selected = false
    }

    /**
     * 设置列索引（超出 0..7 范围时忽略）。
     *
     * @param column 列索引。
     * @return 当前精灵对象自身，方便链式调用。
     */
    private fun withColumn(column: Int): Ball {
        // 检查列索引是否在 0..7 范围内
        if (column < 0 || column >= 8) {
            return this
        }
        // Only 0..7 are stored, matching the eight frames per row that setSpriteBitmap assumes
        // when it divides the sheet width by 8.
        this.column = column
        return this
    }

    /**
     * 实现球体选中时的上下跳动动画步骤。
     * 通过 step 变量循环切换跳动状态，改变 offsetY 实现跳动，并更新球体帧。
     */
    private fun stepBounce() {
        val height: Float = getLayout().cellSize
        // The bounce height scales with the cell: a 52-pixel cell gives dp 2.
        val dp: Float = height * 2 / 52

        // One full bounce takes four ticks: down by dp, back to rest, up by dp, back to rest. Only
        // the fourth tick changes the frame.
        when (step) {
            0 -> offsetY = dp
            1 -> offsetY = 0f
            2 -> offsetY = -dp
            3 -> {
                offsetY = 0f
                advanceFrame()
            }
        }
        // ++step increments step before the modulo, so the stored value cycles 0, 1, 2, 3, 0.
        step = ++step % 4
        invalidateView()
    }

    /**
     * 推进球体的动画帧。
     * 根据当前列切换到下一帧，实现弹跳动画效果。
     */
    private fun advanceFrame() {
        // Columns 1 and 2 share one choice, columns 3, 5 and 6 each pass their own third argument,
        // column 4 uses a lower upper bound, and any other column goes straight to 2.
        val next: Int = when (column) {
            1, 2 -> AppUtil.randomIntExcept(2, 6, -1)
            3 -> AppUtil.randomIntExcept(2, 6, 5)
            4 -> AppUtil.randomIntExcept(2, 5, -1)
            5 -> AppUtil.randomIntExcept(2, 6, 3)
            6 -> AppUtil.randomIntExcept(2, 6, 4)
            else -> 2
        }
        column = next
    }

    /**
     * 以放大动画播放球体出现效果。
     *
     * @param onFinished 出现动画播放结束后执行的回调。
     */
    fun playAppear(onFinished: () -> Unit) {
        // Stops any running select, path or appear animation, so only the grow animation drives
        // scale.
        cancelAnimations()
        withColumn(1)
        // Starts at 60% size; each tick adds 0.1 until the next step would reach 1.
        scale = 0.6f
        appearing = true
        appearAnimation = object : Animation() {
            override fun tick() {
                // This guard keeps any later ticks idle once scale is back at 1.
                if (scale < 1) {
                    val next = scale + 0.1f
                    if (next < 1) {
                        scale = next
                        invalidateAnim()
                    } else {
                        appearAnimation!!.cancel()
                        scale = 1f
                        appearing = false
                        invalidateAnim()
                        onFinished()
                    }
                }
            }
        }
        appearAnimation!!.setDuration(0.02f)
        appearAnimation!!.start()
        invalidateView()
    }

    /**
     * 立即显示球体（无动画效果）。
     */
    fun showInstant() {
        // Unlike playAppear, this leaves running animations and the appearing flag untouched.
        scale = 1f
        withColumn(1)
        isVisible = true
    }

    /**
     * 隐藏球体（设为不可见）。
     */
    fun hide() {
        isVisible = false
    }

    /**
     * 取消球体的选中状态。
     */
    fun deselect() {
        // Returns early when not selected, so running path or appear animations are left alone.
        if (!selected) return
        // This cancels the path and appear animations too, not only the bounce.
        cancelAnimations()
        // Column 1 and offsetY 0 put the ball back on its resting frame and baseline after the
        // bounce.
        column = 1
        selected = false
        offsetY = 0f
        invalidateView()
    }

    /**
     * 获取球体当前的动作状态。
     *
     * @return 动作状态枚举值
     */
    fun getActionState(): ActionState {
        // The checks run in priority order, so a selected ball reports SELECTED even if moving is
        // also set.
        if (selected) {
            return ActionState.ACTION_STATE_SELECTED
        }
        if (moving) {
            return ActionState.ACTION_STATE_MOVING
        }
        if (appearing) {
            return ActionState.ACTION_STATE_APPEARING
        }
        if (!selected && column == 1) {
            return ActionState.ACTION_STATE_NORMAL
        }
        // Reached when no flag is set and column is not 1, for example on a new ball whose column
        // is still 0 before showInstant, playAppear or reset.
        throw IllegalStateException()
    }

    /**
     * 沿给定路径移动球体动画。
     *
     * @param path 包含移动路径的 {@link Path} 对象。
     * @param onFinished 移动动画播放结束后执行的回调。
     */
    fun playPath(path: Path, onFinished: () -> Unit) {
        // Cancelling first stops the select bounce. The selected flag itself stays set until reset
        // clears it at the end of the path.
        cancelAnimations()
        moving = true
        column = 2
        // The animation holds this ball and the callback, and it moves the ball one path point per
        // tick.
        pathAnimation = PathStepAnimation(path, this, onFinished)
        pathAnimation!!.setDuration(0.03f)
        pathAnimation!!.start()
        invalidatePath()
    }

    /**
     * 选中球体并启动跳动动画。
     */
    fun select() {
        // Repeated calls are ignored, so the bounce is not restarted mid-cycle.
        if (selected) return
        column = 2
        // Step 0 makes the first tick move the ball down by dp.
        step = 0
        offsetY = 0f
        selectAnimation = object : Animation() {
            override fun tick() {
                stepBounce()
            }
        }
        selectAnimation!!.setDuration(0.25f)
        selectAnimation!!.start()
        selected = true
        invalidateView()
    }

    /**
     * 判断另一个球体是否与此球体相同。
     *
     * @param other 另一个球体对象
     * @return 是否相等
     */
    override fun equals(other: Any?): Boolean {
        // Two balls are equal only if they share an id, and the companion counter gives each
        // instance its own id; hashCode uses the same id.
        if (this === other) return true
        if (other?.javaClass != Ball::class.java) return false
        return id == (other as Ball).id
    }

    public override fun onAnimate(deltaTime: Float) {
        // All three animations advance every frame; any left null are skipped.
        selectAnimation?.advance(deltaTime)
        pathAnimation?.advance(deltaTime)
        appearAnimation?.advance(deltaTime)
    }

    override fun cancelAnimations() {
        // super runs first. Each animation is then cancelled and dropped, so onAnimate no longer
        // advances it.
        super.cancelAnimations()
        selectAnimation?.cancel()
        selectAnimation = null
        pathAnimation?.cancel()
        pathAnimation = null
        appearAnimation?.cancel()
        appearAnimation = null
    }

    override fun isInteractive(lineColor: Int): Boolean {
        // lineColor is not used. A ball accepts input unless it is moving or appearing, so a
        // selected ball stays interactive.
        return !moving && !appearing
    }

    /**
     * 计算并返回球体的哈希码。
     *
     * @return 哈希码
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * 使视图失效以触发重新绘制。
     */
    private fun invalidateView() {
        view.invalidate()
    }

    private fun invalidateAnim() {
        invalidateView()
    }

    private fun invalidatePath() {
        // Called both after a path starts and from PathStepAnimation after each point move.
        view.invalidate()
    }

    override fun getId(): Long {
        return id
    }

    override fun getRow(): Int {
        return row
    }

    fun isMoving(): Boolean {
        return moving
    }

    fun isAppearing(): Boolean {
        return appearing
    }

    fun setRow(row: Int) {
        // Rows outside 0..7 are ignored, matching the column check in withColumn.
        if (row < 0 || row >= 8) return
        this.row = row
    }

    fun setColumn(column: Int) {
        // Unlike withColumn, this setter stores any value without a range check.
        this.column = column
    }

    /**
     * 表示一段路径移动动画的步骤执行器。
     *
     * 该类负责：
     *  - 沿指定路径逐步移动球体
     *  - 每次调用 `tick` 将球体移动到路径的下一个点
     *  - 当到达路径终点时，重置球体状态并调用 `onFinished` 回调
     *
     */
    private class PathStepAnimation(path: Path, ball: Ball?, onFinished: (() -> Unit)?) : Animation() {
        // 路径对象
        private val path: Path

        // 已移动到路径上的第几个点
        private var index = 0

        // 球体精灵
        private val ball: Ball?

        // 移动完成后的回调
        private val onFinished: (() -> Unit)?

        /**
         * 构造路径移动动画。
         *
         * @param path 球体需要移动的路径
         * @param ball 要移动的球体精灵
         * @param onFinished 移动完成后的回调
         */
        init {
            this.path = path
            this.ball = ball
            this.onFinished = onFinished
        }

        /**
         * 每个动画步进时执行。
         *
         * 如果路径上还有未走的节点，则将球体移动到下一个路径点；
         * 如果路径已走完，则调用 `reset` 并触发 `onFinished` 回调。
         */
        override fun tick() {
            // For a 3-point path, ticks 1 to 3 move the ball to points 0, 1 and 2, and the 4th
            // tick finishes.
            if (index < path.count()) {
                ball!!.moveTo(path.pointAt(index++))
                ball.invalidatePath()
            } else {
                // reset runs before onFinished, so the callback already sees the ball stopped,
                // deselected and on frame 1.
                ball!!.reset()
                onFinished!!()
            }
        }
    }

    /**
     * These values are shared by every Ball, so changing the layout or sprite sheet affects all
     * balls at their next draw.
     */
    companion object {
        // 为 true 时按单元格完整尺寸绘制，不按缩放比例计算宽高
        private var useRectSize = false

        // 包含球体图像精灵的 Bitmap 对象
        private var sprite: Bitmap? = null

        // 单个弹球精灵图像的大小（假设所有精灵图像大小相同）
        private var spriteSize = 0

        // 球体布局信息
        private lateinit var layout: LayoutResult

        // 定义一个变量来追踪下一个可用的ID
        private var nextId: Long = 1

        private fun takeNextId(): Long {
            // Ids start at 1 and grow by one for each Ball constructed.
            return nextId++
        }

        /**
         * 获取球体布局信息。
         *
         * @return 包含球体布局信息的 LayoutResult 对象
         */
        fun getLayout(): LayoutResult {
            // layout is lateinit, so reading it before setLayout throws
            // UninitializedPropertyAccessException.
            return layout
        }

        /**
         * 设置球体布局信息。
         *
         * @param layoutResult 包含球体布局信息的 LayoutResult 对象
         */
        fun setLayout(layoutResult: LayoutResult) {
            layout = layoutResult
        }

        /**
         * 设置是否按单元格完整尺寸绘制球体。
         *
         * @param useRectSize 为 true 时不按缩放比例计算目标矩形宽高
         */
        fun setUseRectSize(useRectSize: Boolean) {
            this.useRectSize = useRectSize
        }

        /**
         * 设置包含球体图像精灵的 Bitmap 对象。
         *
         * 该方法设置球体图像精灵，并计算单个精灵图像的大小。
         *
         * @param spriteBitmap 包含球体图像精灵的 Bitmap 对象
         */
        fun setSpriteBitmap(spriteBitmap: Bitmap?) {
            if (spriteBitmap != null) {
                sprite = spriteBitmap
                // 这里只计算宽度，所以将总宽度/8
                spriteSize = spriteBitmap.width / 8
            } else {
                sprite = null
                spriteSize = 0
            }
        }
    }

    /**
     * 构造一个表示游戏中球体精灵的 Ball 类的实例。
     *
     * 该初始化过程为球体分配唯一 ID 并初始化各项状态。
     *
     * @param view 渲染球体精灵的 View 对象。
     */
    init {
        this.view = view
        id = takeNextId()
        srcRect = Rect()
        dstRect = RectF()
        row = 0
        // column starts at 0, which getActionState does not treat as NORMAL until something sets
        // it to 1.
        column = 0
        moving = false
        appearing = false
        selected = false
        pathAnimation = null
        selectAnimation = null
        appearAnimation = null
        step = 0
        offsetY = 0f
    }
}
