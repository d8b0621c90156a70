/*
 * Runs a lines-style ball game on a 9x9 board inside a custom View: a tap selects a ball, and a
 * tap on an empty cell sends it along a found path. After that, a line through the changed cell is
 * cleared and scored, or else queued colors are dropped onto random empty cells. A Handler loop
 * posts updateFrame about every 16 ms, passing elapsed seconds to updateGame, which advances the
 * GameState machine, the score ticker and every sprite in the Scene; onDraw only draws the Scene.
 * Turn steps chain through animation callbacks: playPath ends in onBallMoved, playAppear in
 * onNewBallPlaced, and the flash in removeLinesAt in handleLinesResult. Callers run startGame or
 * loadGame once after construction, play begins only after onSizeChanged has produced a layout,
 * and release ends the loop.
 */
package com.calvotro.games.ppball.gameview

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calvotro.games.ppball.R
import app.game.settings.ThemeInfo
import app.game.settings.ThemeRegistry
import app.leaderboard.Hiscore
import app.memento.GameMemento
import app.util.AppUtil
import app.util.Logger
import ballgame.view.ActionState
import ballgame.view.Ball
import ballgame.BallEventCallback
import ballgame.view.BallLayout
import ballgame.view.ColorPool
import ballgame.view.ColorSquare
import ballgame.view.FlashEffect
import ballgame.view.CheckerboardSprite
import sound.SoundEffect
import sound.SoundPlayer
import grid.Board
import grid.NextBallQueue
import grid.Position
import grid.ScoreCounter
import sprite.Scene
import sprite.SpriteList
import sprite.TextLabel
import sprite.Ticker
import lines.LineFinder
import path.PathFinder
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * 游戏视图 View
 */
class PPBallGameView : View {
    /** 内部状态 */
    private enum class GameState {
        Uninited,
        Inited,     // 初始化好
        Starting,   // 正在等待开始
        Playing,
        GameOver
    }

    /**
     * Goes Uninited to Inited in the constructor, to Starting in startGame or loadGame, to Playing
     * on the first frame that has a layout, and to GameOver once the board is full; restartGame
     * sets it back to Playing.
     */
    private var state = GameState.Uninited
    /**
     * Set by loadGame and used once by updateGame when play begins; null there means a fresh game.
     */
    private var savedState: GameMemento? = null // 要恢复的存档

    /** 当前主题 */
    private var theme: ThemeInfo? = null
    private var hiScore = Hiscore.Empty
    private var eventCallback: BallEventCallback? = null

    /**
     * Nanosecond timestamp of the previous frame; resume resets it so the time spent paused is not
     * counted as frame time.
     */
    private var lastFrameTime: Long = System.nanoTime()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable is reused for every post, so handler.removeCallbacks in updateFrame can drop
     * duplicate posts before rescheduling.
     */
    private val frameRunnable = Runnable { updateFrame() }

    /** 状态（是否正在暂停） */
    private var paused: Boolean = false
    /** 是否被销毁 */
    private var released: Boolean = false

    /** 游戏元素配置，单元尺寸等 */
    private var layout: BallLayout.LayoutResult? = null
    /**
     * -1 means no bitmap is loaded; loadBallBitmap compares the chosen drawable id against this to
     * avoid decoding the same sheet twice.
     */
    private var ballResId = -1
    private var ballBitmap: Bitmap? = null
    /**
     * PathFinder reads this board, so a ball's cell must be updated here before its move animation
     * starts.
     */
    private val board = Board<Ball>(9, 9)
    private var soundTheme: SoundPlayer? = null

    // 下一轮放置的球
    private val nextBallQueue = NextBallQueue<Int>()
    /**
     * The three preview sprites are created on the first refreshPreviewBalls call and only
     * recolored afterwards.
     */
    private val previewBalls = arrayOfNulls<Ball>(3)

    /** 是否正在放置新球 */
    private var newBallPending: Boolean = false
    /** 当前选中的球 */
    private var selectedBall: Ball? = null
    /** 当前轮数 */
    private var turnCount = 0

    private val colorPicker  = ColorPool(8, 2)
    private val pathFinder = PathFinder<Ball>(board)
    private val lineFinder = LineFinder<Ball>(colorPicker)
    private val scene = Scene()

    /** 分数 */
    private var score: Int = 0
    /**
     * Holds the real score; the score field trails it for display and counts up one point per
     * ticker tick.
     */
    private val scoreCounter = ScoreCounter()
    private val ticker: Ticker

    // 每帧复用的游戏结束检测器
    private val fullBoardChecker = FullBoardChecker()

    /** 文字标签 */
    private val hiScoreLabel: TextLabel
    private val scoreLabel: TextLabel
    /** 移动目标位置的高亮方块 */
    private val targetMarker: ColorSquare
    /** 格子背景 */
    private val backgroundPattern: CheckerboardSprite

    /**
     * 墙纸图案
     */
    private var wallpaperDrawable: Drawable? = null
    /**
     * True only while the background is a LayerDrawable wrapping the wallpaper; fitWallpaperBounds
     * does nothing otherwise.
     */
    private var wallpaperEnabled = false

    /** 触发连线检测的原因 */
    private enum class CheckLineReason {
        NewBallPlaced,
        BallMoved
    }

    /** 消除结果 */
    private class BallLinesInfo(
        val ballCount: Int,
        val reason: CheckLineReason
    ) {
        /**
         * Value equality over both fields, so two results with the same count and reason compare
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BallLinesInfo) return false
            if (ballCount != other.ballCount) return false
            if (reason != other.reason) return false
            return true
        }

        /**
         * Combines the two field hashes with the multiplier 31, consistent with equals.
         */
        override fun hashCode(): Int {
            var result = ballCount.hashCode()
            result = 31 * result + reason.hashCode()
            return result
        }

        override fun toString(): String =
            "BallLinesInfo(ballNumOnLines=$ballCount, checkLineReason=$reason)"
    }

    /**
     * Delegates with a default style of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // These sprites are added to the scene once and kept; only balls and flash effects are
        // added and removed later.
        backgroundPattern = CheckerboardSprite(board.rows, board.columns)
        scene.add(backgroundPattern)
        targetMarker = ColorSquare()
        targetMarker.setColor(0x5FFFFFFF)
        targetMarker.setVisible(false)
        scene.add(targetMarker)

        hiScoreLabel = TextLabel()
        scene.add(hiScoreLabel)

        scoreLabel = TextLabel()
        scene.add(scoreLabel)
        // The labels get their text now, although they have no position or size until updateLayout
        // runs.
        updateScoreText()
        updateHiScoreText()

        // 创建帧计时器，用来逐帧更新显示的分数
        ticker = object : Ticker() {
            override fun onTick() {
                updateScore()
            }
        }
        // Each tick calls updateScore; the ticker only advances by the frame time that updateGame
        // passes in while Playing or GameOver.
        ticker.setInterval(0.025f)

        // Gives the layout editor preview a theme, without wallpaper.
        if (isInEditMode) {
            setTheme(ThemeRegistry.getInstance().getThemeAt(0), false)
        }

        // startGame and loadGame are accepted only from Inited and throw otherwise.
        state = GameState.Inited
    }

    /**
     * 添加新球
     * @param row 球的颜色（贴图行）
     * @param position 放置位置
     * @return 添加的球 (已添加至 Scene)
     */
    private fun addBall(row: Int, position: Position): Ball {
        // Used for opening and restored balls: the ball is shown at once with no appear animation,
        // unlike the drops in placeNextBall.
        val ball = Ball(this)
        ball.setRow(row)
        ball.setPosition(positionToPixel(position))
        ball.showInstant()
        board.put(position, ball)
        scene.add(ball)
        return ball
    }

    /**
     * Runs when a clear's flash finishes. A clear after a move ends the turn without adding balls,
     * while a clear caused by a dropped ball resumes dropping the rest of the batch.
     */
    private fun handleLinesResult(result: BallLinesInfo) {
        addScore(result.ballCount)
        if (result.reason == CheckLineReason.NewBallPlaced) {
            // 球串已消除，尝试放置下一批球
            this.placeNextBall()
        }
    }

    /** 球移动完成时调用 */
    private fun onBallMoved(pos: Position) {
        // Called when a move animation ends. A line at the destination scores and skips new balls;
        // otherwise a new batch is queued and dropped.
        if (!removeLinesAt(pos, CheckLineReason.BallMoved)) {
            // 球串未找到，尝试放置下一批球
            spawnNextBalls()
        }
    }

    /** 新球放置完成时调用 */
    private fun onNewBallPlaced(pos: Position) {
        // Counts every dropped ball. Batches hold three balls, so after the third drop of a batch
        // (turnCount 3, 6, ...) the queue holds only the next three colors, and the preview
        // sprites are recolored to show them.
        turnCount++
        if (turnCount % 3 == 0) {
            refreshPreviewBalls()
        }
        // The next drop follows whether or not this ball made a line: directly here, or from
        // handleLinesResult after the flash.
        if (!removeLinesAt(pos, CheckLineReason.NewBallPlaced)) {
            this.placeNextBall()
        }
    }

    /**
     * 刷新 Canvas
     */
    private fun updateFrame() {
        // The delta is in seconds; for example 16,666,667 ns between frames gives about 0.0167 s.
        val time = System.nanoTime()
        val currentFrameTime = (time - lastFrameTime) / 1E9f  // 本帧距离上一帧的时间
        lastFrameTime = time
        val finished = updateGame(currentFrameTime)
        // Dropping pending posts first keeps a single chain alive even when startGame, restartGame
        // or resume posted an extra run.
        handler.removeCallbacks(frameRunnable)
        // 已释放或暂停时不再继续刷新
        if (!finished && !paused) {
            // The loop stops when released (updateGame returns true) or paused; resume starts it
            // again.
            handler.postDelayed(frameRunnable, 16)
        }
    }

    /**
     * 在棋盘上放置初始球
     */
    private fun placeFirstBalls() {
        // Five balls of random color go onto random empty cells at the start; a board with no room
        // throws here.
        for (i in 0 until 5) {
            val pos = getRandomEmptyGrid()
            if (pos != null) {
                val row = colorPicker.randomColor()
                addBall(row, pos)
            } else {
                throw Exception("placeFirstBalls but no empty space")
            }
        }
    }

    /**
     * 当前球串消除完毕后，生成并放置下一批球。
     */
    private fun spawnNextBalls() {
        // Three new colors join the queue behind the three that are being previewed, giving six
        // entries; placeNextBall then drops the front three.
        enqueueNextBalls()
        // If a drop chain is already running, it picks up the new entries by itself.
        if(!newBallPending) {
            if(placeNextBall()) {
                playSound(SoundEffect.SoundAddNewBall)
            }
        }
    }

    private fun placeNextBall(): Boolean {
        // The last three entries are the preview for the next turn, so dropping stops when only
        // three remain. Example: with six queued, three balls drop and the queue ends at three.
        if(nextBallQueue.size() <= 3) {
            newBallPending = false
            return false
        }
        // When no cell is empty, this returns false and leaves newBallPending as it was.
        val pos = getRandomEmptyGrid()
        if (pos != null) {
            newBallPending = true
            // The ball is put on the board before its appear animation plays, so the next random
            // pick cannot choose the same cell; the chain then continues from the animation's end
            // through onNewBallPlaced.
            val row = nextBallQueue.peek()
            if(row != null) {
                val ball = Ball(this)
                ball.setRow(row)
                scene.add(ball)
                nextBallQueue.removeFirst()
                board.put(pos, ball)
                val p = gridToPixel(pos.row, pos.col)
                ball.setPixelPosition(p.x, p.y)
                ball.playAppear {
                    onNewBallPlaced(pos)
                }
                return true
            }
            else {
                throw Exception("empty queue")
            }
        }
        return false
    }

    /**
     * 将找到的路径转换为动画帧
     */
    private fun buildPath(posList: ArrayList<Position>): SpriteList {
        // Turns each grid step into a pixel point, keeping the order in which PathFinder returned
        // them.
        val path = SpriteList()
        for (i in 0 until posList.size) {
            val pos = posList[i]
            path.add(positionToPixel(pos))
        }
        return path
    }

    /**
     * 网格坐标转换为 View 像素坐标。
     */
    private fun gridToPixel(row: Int, col: Int): PointF {
        // Throws if called before updateLayout. Row maps to x and column to y: with gridOrigin
        // (20, 100) and cellSize 50, cell (2, 3) gives (120, 250).
        val result = PointF()
        val layoutResult = layout ?: throw IllegalStateException()
        result.x = layoutResult.gridOrigin.x + row * layoutResult.cellSize
        result.y = layoutResult.gridOrigin.y + col * layoutResult.cellSize
        return result
    }

    /**
     * 取 View 的像素坐标转为网格坐标
     */
    private fun pixelToGrid(x: Float, y: Float): Position? {
        // Inverse of gridToPixel; returns null before the first layout or for points outside the
        // board.
        val layout = this.layout ?: return null
        val bx = x - layout.gridOrigin.x
        val by = y - layout.gridOrigin.y
        // Checked before dividing because toInt truncates toward zero: a tap 10 px left of the
        // origin at cellSize 50 gives -0.2, which would otherwise become index 0.
        if(x < layout.gridOrigin.x || y < layout.gridOrigin.y)
            return null
        val cellSize = layout.cellSize
        // Example: gridOrigin (20, 100), cellSize 50 and a tap at (145, 230) give 125/50 and
        // 130/50, so Position(2, 2).
        val p = Position((bx / cellSize).toInt(), (by / cellSize).toInt())
        if(!board.isInside(p))
            return null
        return p
    }

    /**
     * 更新帧计时器时调用，逐渐叠加分数
     */
    private fun updateScore() {
        // Moves the shown score one point toward the counter per tick. When the two match, the
        // text is set once more and the ticker stops until addScore resets it.
        val actual = scoreCounter.value()
        if(this.score < actual) {
            score++
            updateScoreText()
            invalidateBoard()
        }
        else if(this.score > actual) {
            Logger.instance.warn(TAG, "cheat!!!")

            this.score = actual
            updateScoreText()
            invalidateBoard()
        }
        else {
            this.score = actual
            updateScoreText()
            this.ticker.stop()
        }
    }

    private fun updateHiScoreText() {
        val text = context.getString(R.string.text_hi_score)
        val hiScoreText: String
        // The player name is appended only when present, giving "label: score - name" rather than
        // "label: score".
        if(hiScore.playerName.isNullOrEmpty()) {
            hiScoreText = "$text: ${hiScore.score}"
        }
        else {
            hiScoreText = "$text: ${hiScore.score} - ${hiScore.playerName}"
        }
        hiScoreLabel.setText(hiScoreText)
    }

    /**
     * 在界面上刷新下一批球。
     */
    private fun refreshPreviewBalls() {
        // Needs a layout and at least the first three queue entries, which it reads by index.
        val layout = this.layout!!
        val origin = layout.ballOrigin
        val width = layout.cellSize
        var xOffset = origin.x
        val baseY = origin.y

        // The first call creates three sprites side by side from ballOrigin, one cell width apart;
        // later calls only change their colors.
        if(previewBalls[0] == null) {
            for (i in 0 until 3) {
                val ball = Ball(this)
                val row = nextBallQueue.get(i)
                ball.setRow(row)
                ball.setPixelPosition(xOffset, baseY)
                xOffset += width
                scene.add(ball)

                previewBalls[i] = ball
            }
        }
        else {
            for (i in 0 until 3) {
                val row = nextBallQueue.get(i)
                previewBalls[i]!!.setRow(row)
            }
        }
        invalidateBoard()
    }

    /**
     * 加分
     * @param linesBallCount 消除的球数
     */
    private fun addScore(linesBallCount: Int) {
        // Five balls score 10, and each extra ball adds 5: six give 15, seven give 20.
        val addScore = 10 + (linesBallCount - 5) * 5

        // The counter jumps at once, while the label catches up through the ticker.
        scoreCounter.add(addScore)
        ticker.reset()

        playSound(SoundEffect.SoundIncreaseScore)
    }

    private fun updateScoreText() {
        // Formatted with the default locale, so the number follows the user's digit conventions.
        val text = String.format(
            Locale.getDefault(),
            "%s: %d",
            context.getString(R.string.score),
            this.score
        )
        scoreLabel.setText(text)
    }

    // --------------------------------------------------------------------------------------------
    // 随机和缓存
    // --------------------------------------------------------------------------------------------

    /**
     * 随机取空格子
     */
    private fun getRandomEmptyGrid(): Position? {
        // Picks a random index among the empty cells, then scans rows and columns in order until
        // it reaches that cell. Example: with empty cells at (0,4), (3,1) and (8,8), index 1
        // yields (3,1).
        val count = board.emptyCount()
        if(count <= 0)
            return null
        val randIndex = AppUtil.randomInt(0, count - 1)
        var emptyIndex = 0
        for (r in 0 until board.rows) {
            for (c in 0 until board.columns) {
                if (board.get(r, c) == null) {
                    if (randIndex == emptyIndex) {
                        return Position(r, c)
                    }
                    emptyIndex++
                }
            }
        }
        return null
    }

    // --------------------------------------------------------------------------------------------
    // 配置
    // --------------------------------------------------------------------------------------------

    /**
     * 获取墙纸（获取后缓存）
     */
    private fun getWallPaperDrawable(): Drawable? {
        // Cached after the first success; a failed lookup leaves the cache null, so the next call
        // tries again.
        if (wallpaperDrawable == null) {
            var wm: WallpaperManager? = null
            try {
                wm = WallpaperManager.getInstance(context)
                wallpaperDrawable = wm.drawable
            } catch (e: SecurityException) {
                Logger.instance.warn(TAG, "try get current wallpaper but error:${e.message}")
                // When reading the current wallpaper throws SecurityException, the system's
                // built-in wallpaper is used instead.
                if (wm != null) {
                    wallpaperDrawable = wm.builtInDrawable
                }
            }
            if (wallpaperDrawable == null) {
                Logger.instance.error(TAG, "get wall paper error!")
            }
        }
        return this.wallpaperDrawable
    }

    /**
     * Acts only when the wallpaper background is on, the view has a size, and a drawable is
     * available.
     */
    private fun fitWallpaperBounds(viewWidth: Int, viewHeight: Int) {
        if (!wallpaperEnabled) return
        if (viewWidth <= 0 || viewHeight <= 0) return
        val d = getWallPaperDrawable() ?: return

        val wpW = d.intrinsicWidth
        val wpH = d.intrinsicHeight

        val bounds = Rect()
        // The ratio comparison decides which side fills the view: a relatively wider wallpaper
        // matches the view height, and a relatively taller one matches the width.
        val viewRatio = viewWidth.toFloat() / viewHeight
        val wpRatio = wpW.toFloat() / wpH

        // The wallpaper is scaled to cover the view and cropped around its centre; the bounds are
        // in view pixels. Example: for a 2000x2000 wallpaper in a 1080x1920 view, scaledWidth is
        // 2000 * 1920 / 2000 = 1920. That gives left = -(1920 - 1080) / 2 = -420 and right = 1500.
        if (wpRatio > viewRatio) {
            val scaledWidth = wpW * viewHeight / wpH
            bounds.top = 0
            bounds.bottom = viewHeight
            bounds.left = -(scaledWidth - viewWidth) / 2
            bounds.right = bounds.left + scaledWidth
        } else {
            // Example: a 1000x3000 wallpaper in a 1080x1920 view takes this branch; scaledHeight
            // is 3000 * 1080 / 1000 = 3240, top is -(3240 - 1920) / 2 = -660, and bottom is 2580.
            val scaledHeight = wpH * viewWidth / wpW
            bounds.left = 0
            bounds.right = viewWidth
            bounds.top = -(scaledHeight - viewHeight) / 2
            bounds.bottom = bounds.top + scaledHeight
        }

        // The view sizes its background to itself, so the wallpaper is placed inside it by insets.
        (background as? LayerDrawable)?.setLayerInset(0, bounds.left, bounds.top, viewWidth - bounds.right, viewHeight - bounds.bottom)
    }

    /**
     * 根据 cellSize 选择最接近的球贴图尺寸并加载
     */
    private fun loadBallBitmap(cellSize: Float, style: Int) {
        /** 资源 ID */
        val id: Int
        // Style 1 picks the flat sheets and any other value picks the classic ones. A 60 px cell,
        // for instance, fails the 52 test and takes the 78 sheet.
        if (style == 1) {
            // 扁平
            id = when {
                cellSize <= 35 -> R.drawable.balls_flat_8x35
                cellSize <= 52 -> R.drawable.balls_flat_8x52
                cellSize <= 78 -> R.drawable.balls_flat_8x78
                else -> R.drawable.balls_flat_8x115
            }
        } else {
            // 经典/3D
            id = when {
                cellSize <= 35 -> R.drawable.balls_classic_8x35
                cellSize <= 52 -> R.drawable.balls_classic_8x52
                cellSize <= 78 -> R.drawable.balls_classic_8x78
                else -> R.drawable.balls_classic_8x115
            }
        }

        // Decodes again only when the chosen drawable changes. The old bitmap is recycled first,
        // and the new one is handed to Ball.setSpriteBitmap.
        if (ballResId != id) {
            ballBitmap?.recycle()
            Logger.instance.error(TAG, "load ball bitmap id=$id")

            val newBitmap = decodeRawBitmap(id)
            Ball.setSpriteBitmap(newBitmap)

            ballResId = id
            ballBitmap = newBitmap
        }
    }

    private fun releaseBallBitmap(){
        val bitmap = this.ballBitmap
        // Resets ballResId to -1 so a later loadBallBitmap decodes again instead of keeping the
        // recycled bitmap.
        if(bitmap != null) {
            bitmap.recycle()
            Ball.setSpriteBitmap(null)
            this.ballResId = -1
            this.ballBitmap = null
        }
    }

    private fun decodeRawBitmap(resId: Int): Bitmap {
        // use closes the resource stream after decoding, also when decoding throws.
        return resources.openRawResource(resId).use { input -> BitmapFactory.decodeStream(input) }
    }

    /**
     * 检测是否存在球串，如果有则执行消除
     * @param checkAtPos 被移动/放置的新球位置
     * @return 已找到并处理球串
     */
    private fun removeLinesAt(checkAtPos: Position, checkLineReason: CheckLineReason): Boolean {
        // Asks LineFinder for a line through the changed cell, passing 5, the same count that
        // addScore uses as its base.
        val lines = findLineAt(checkAtPos) ?: return false
        val flash = FlashEffect(this)

        val linesBallCount = lines.size
        scene.add(flash)
        // Each ball in the line leaves the board and the scene at once, so its cell is free before
        // the flash ends; the flash draws it meanwhile. A removed ball that was selected stops
        // being the selection.
        for(b in lines) {
            b.setColumn(7)

            board.remove(b)
            // 从场景移除，改由 flash 绘制
            scene.remove(b)
            flash.add(b)

            if(selectedBall == b) {
                selectedBall = null
            }
        }
        // When the flash finishes, the effect leaves the scene and the result drives the next step
        // of the turn.
        flash.flash {
            val result = BallLinesInfo (linesBallCount, checkLineReason)
            scene.remove(flash)
            invalidateScene()

            handleLinesResult(result)
        }

        invalidateScene()

        playSound(SoundEffect.SoundRemoveBall)

        // Returning true tells callers that the follow-up now runs from the flash callback, so
        // they must not continue the turn themselves.
        return true
    }

    /**
     * 根据新尺寸重新计算网格参数
     */
    private fun updateLayout(w: Int, h: Int) {
        // Ball receives the new layout, and the ball sheet is reloaded when a theme is known;
        // setTheme covers the case where the theme arrives later.
        val layout = BallLayout.computeLayout(
            context,
            w,
            h,
        )
        Ball.setLayout(layout)
        val theme = this.theme
        if(theme != null)
            loadBallBitmap(layout.cellSize, theme.getOrder())

        backgroundPattern.setPixelPosition(layout.gridOrigin.x, layout.gridOrigin.y)
        backgroundPattern.setCellSize(layout.cellSize)

        scoreLabel.setPosition(layout.origin)
        scoreLabel.setSize(layout.textSize)

        hiScoreLabel.setPosition(layout.textOrigin)
        hiScoreLabel.setSize(layout.smallTextSize)

        targetMarker.setSize(layout.cellSize)

        fitWallpaperBounds(w, h)

        Logger.instance.info(TAG, "small font size = ${layout.smallTextSize}")

        // Stored last. updateGame stays in Starting until this is non-null, so play begins only
        // after the first size change.
        this.layout = layout
    }

    /**
     * 开始新游戏：
     * - 生成并刷新预览球
     * - 在棋盘上放置初始球
     */
    private fun startFreshGame() {
        // The queue must be filled before the previews read it; these three colors become the
        // batch dropped after the first move that clears no line.
        enqueueNextBalls()
        refreshPreviewBalls()
        placeFirstBalls()

        invalidate()

        eventCallback?.onBoardChanged()
    }

    /**
     * 恢复存档
     */
    private fun restoreState(savedState: GameMemento) {
        // Runs once from the Starting branch of updateGame, while board and queue are still empty.
        // The counter gets the saved score and the shown score is set to it directly, so there is
        // no count-up.
        turnCount = savedState.level
        scoreCounter.reset()
        scoreCounter.add(savedState.score)

        newBallPending = false
        // The saved queue is restored as it was; drops that were in progress are resumed below
        // through their callbacks.
        for (row in savedState.nextBalls) {
            nextBallQueue.add(row)
        }
        refreshPreviewBalls()
        for (info in savedState.balls){
            addBall(info.color, info.position)
        }
        score = savedState.score
        updateScoreText()

        // 第二次遍历，根据存档记录恢复各球的状态
        val checkedBalls = ArrayList(board.ids)

        // Second pass: selection and action state come from the save. A moving ball is snapped to
        // its saved cell, which is already its destination because board.move runs before the
        // animation.
        for (info in savedState.balls){
            val pos = info.position
            val ball = board.find(pos)

            if(ball == null) {
                Logger.instance.warn(TAG, "ball pos: is null but in first loop")
                continue
            }

            checkedBalls.add(ball.getId())

            when (info.action) {
                ActionState.ACTION_STATE_NORMAL -> {
                    ball.showInstant()
                }
                ActionState.ACTION_STATE_SELECTED -> {
                    // Only one ball stays selected; a later selected entry replaces an earlier
                    // one.
                    selectedBall?.deselect()
                    ball.select()
                    selectedBall = ball
                }
                ActionState.ACTION_STATE_APPEARING -> {
                    ball.showInstant()
                }
                ActionState.ACTION_STATE_MOVING -> {
                    ball.setPosition(positionToPixel(pos))
                }
                else -> { }
            }
        }
        eventCallback?.onBoardChanged()

        // 处理未完成的动画
        for (info in savedState.balls){
            // Third pass: resumes interrupted steps by calling the handlers the animations would
            // have called. These can clear lines or drop balls and so remove balls still to be
            // visited, which are skipped.
            val pos = info.position
            val ball = board.find(pos)
            if(ball == null) {
                Logger.instance.warn(TAG, "在遍历过程中 ball pos= (ballPos) 被删除")
                continue
            }
            if(!checkedBalls.contains(ball.getId())) {
                Logger.instance.warn(TAG, "在遍历过程中 ball pos= (ballPos) 被删除")
                continue
            }
            when (info.action) {
                ActionState.ACTION_STATE_APPEARING -> {
                    onNewBallPlaced(pos)
                }
                ActionState.ACTION_STATE_MOVING -> {
                    onBallMoved(pos)
                }
                else -> { }
            }
        }
        invalidate()
    }

    private fun onGameOver() {
        // The frame loop keeps running in GameOver, so the ticker and sprites still update.
        state = GameState.GameOver
        eventCallback?.onGameOver()
    }

    // --------------------------------------------------------------------------------------------
    // Canvas 更新
    // --------------------------------------------------------------------------------------------

    /**
     * 游戏帧回调。
     * @return 已完结
     */
    private fun updateGame(deltaTime: Float): Boolean {
        // Returns true only once released, which ends the frame loop in updateFrame.
        if (released) {
            return true
        }
        when (state) {
            GameState.Starting -> {
                // Checked each frame until onSizeChanged has supplied a layout.
                if (layout != null) {
                    state = GameState.Playing
                    // The let block ends in an assignment, so it yields Unit rather than null, and
                    // startFreshGame runs only when no save was loaded.
                    savedState?.let {
                        // 有存档要加载
                        restoreState(it)

                        savedState = null
                    }
                    // 没有存档，则新开始游戏
                        ?: startFreshGame()
                }
                // 尚未布局
            }
            GameState.Playing -> {
                ticker.update(deltaTime)

                // 检测是否游戏结束
                fullBoardChecker.markFull()
                // markFull() must run before every walk, because the visitor can only clear the
                // flag. If the reset is skipped, one empty cell seen in an earlier frame would
                // hide a full board forever.
                board.forEach(fullBoardChecker)
                // The game ends when every cell holds a ball that is neither appearing nor moving;
                // an animating ball defers the check to a later frame.
                if (fullBoardChecker.isFull()) {
                    onGameOver()
                }
            }
            GameState.GameOver -> {
                // Keeps counting the shown score up after the game has ended.
                ticker.update(deltaTime)
            }
            else -> { }
        }
        // Scene animations run in every state after construction, including Starting and GameOver.
        if(state != GameState.Uninited) {
            scene.update(deltaTime)
        }
        return false
    }

    /** 绘制 */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        scene.draw(canvas)
    }

    /**
     * View 大小变化时重新计算布局。
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.instance.warn(TAG, "onSizeChanged ($oldw,$oldh) -> ($w,$h)")
        // The layout is left alone once the game is over.
        if(state == GameState.GameOver) {
        } else {
            updateLayout(w, h)
        }
    }

    /**
     * 设置最高分信息
     */
    fun setHiScore(hiScore: Hiscore?) {
        // null falls back to Hiscore.Empty.
        this.hiScore = hiScore ?: Hiscore.Empty
        updateHiScoreText()
        invalidate()
    }

    /**
     * 获取当前分数
     */
    fun getScore(): Int {
        // Returns the counter, which can be ahead of the number on screen.
        return scoreCounter.value()
    }

    // --------------------------------------------------------------------------------------------
    // Touch 交互
    // --------------------------------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the first touch of a gesture acts, and only while Playing; returning true for every
        // event keeps the rest of the gesture coming to this view.
        if (event.action == MotionEvent.ACTION_DOWN && state == GameState.Playing) {
            handleTap(event.x, event.y)
        }
        return true
    }

    /**
     * 根据点击像素坐标定位被点击的球。
     */
    private fun findBallAt(x: Float, y: Float): Ball? {
        val gridPos = pixelToGrid(x, y)
        return if (gridPos != null) {
            board.find(gridPos)
        } else {
            null
        }
    }

    /**
     * 处理点击事件：选球 / 移动。
     */
    private fun handleTap(x: Float, y: Float) {
        // A tap on a ball selects it if the board allows it and it is not animating; tapping the
        // selected ball again changes nothing.
        val tappedBall = findBallAt(x, y)
        if (tappedBall != null) {
            // 点击了球，取消其他选中，选中 tappedBall
            if (board.canSelect(tappedBall)
                && !tappedBall.isMoving()
                && !tappedBall.isAppearing()
            ) {
                val lastSelectedBall = selectedBall
                if (lastSelectedBall != tappedBall) {
                    lastSelectedBall?.deselect()
                    tappedBall.select()
                    selectedBall = tappedBall

                    playSound(SoundEffect.SoundSelectBall)
                }
            }
        } else {
            // 点击空位——如果有已选球则尝试移动
            val cur = selectedBall ?: return
            // Each step gives up quietly: no selected ball, a ball no longer on the board, or a
            // tap outside the grid.
            val from = board.locate(cur) ?: return
            val to = pixelToGrid(x, y) ?: return
            if (from == to) {
                Logger.instance.debug(TAG, "select same pos $to")
                return
            }
            // 始点和终点有效，判断是否能移动
            if (board.isInside(from) && board.isInside(to)) {
                // 开始寻路
                val path = findPath(from, to)
                // An unreachable or empty path plays the invalid sound and keeps the current
                // selection.
                if (path == null || path.isEmpty()) {  // 找不到路径
                    playSound(SoundEffect.SoundInvalidPos)
                    return
                }

                // The marker sits on the destination and is tinted with the ball's palette row.
                targetMarker.setPosition(positionToPixel(to))
                targetMarker.setPaletteColor(cur.getRow())
                targetMarker.setVisible(true)

                // 动画开始前即更新棋盘上的位置
                board.move(from, to)

                // 执行移动动画
                cur.playPath(buildPath(path)) {
                    // 动画结束，隐藏目标位置的高亮
                    this.targetMarker.setVisible(false)
                    invalidateScene()

                    onBallMoved(to)
                }

                // The selection is cleared while the ball is still moving, so the next tap starts
                // fresh.
                selectedBall = null

                playSound(SoundEffect.SoundMoveBall)
            } else {
                Logger.instance.debug(TAG, "select invalid pos $from, $to")
            }
        }
    }

    /**
     * 重新开局：清空网格和预览球，重新开始。
     */
    fun restartGame() {
        // Allowed only after play has begun.
        if(state != GameState.Playing && state != GameState.GameOver) {
            Logger.instance.error(TAG, "restartGame but not in correct state")
            return
        }
        // 清空场景
        for (r in 0 until board.rows) {
            for (c in 0 until board.columns) {
                val ball = board.get(r, c)
                if(ball != null) {
                    // Each ball is reset and taken out of the scene before the board is cleared.
                    ball.reset()
                    scene.remove(ball)
                }
            }
        }
        board.clear()
        selectedBall = null
        nextBallQueue.clear()

        newBallPending = false

        // Same start sequence as startFreshGame, plus zeroed turn count and score and the state
        // set back to Playing.
        enqueueNextBalls()
        refreshPreviewBalls()
        turnCount = 0
        scoreCounter.reset()
        score = 0
        updateScoreText()
        updateHiScoreText()

        state = GameState.Playing
        placeFirstBalls()

        // An extra post does no harm to a running loop because updateFrame drops pending posts
        // before rescheduling; it also restarts a loop that had stopped.
        handler.postDelayed(frameRunnable, 0)

        invalidate()

        eventCallback?.onBoardChanged()
    }

    /**
     * 从暂停处恢复刷新循环。
     */
    fun resume() {
        // Acts only when paused; resetting lastFrameTime keeps the first delta small.
        if (paused) {
            paused = false
            lastFrameTime = System.nanoTime()
            handler.postDelayed(frameRunnable, 16)
        }
    }

    /**
     * 设置主题和背景（可选使用墙纸）。
     */
    fun setTheme(theme: ThemeInfo, wallpaper: Boolean) {
        // The wallpaper is tried first, wrapped in a LayerDrawable so that fitWallpaperBounds can
        // inset it. If wallpaper is off or no drawable is found, the theme's background resource
        // is used and wallpaperEnabled is cleared.
        this.theme = theme
        var wallpaperDrawable: Drawable? = null

        if (wallpaper) {
            this.wallpaperEnabled = true

            wallpaperDrawable = getWallPaperDrawable()
            if (wallpaperDrawable != null) {
                background = LayerDrawable(arrayOf(wallpaperDrawable))
                // Before the first layout, the fit happens later in updateLayout.
                if (layout != null) {
                    fitWallpaperBounds(width, height)
                }
            }
        }

        if (!wallpaper || wallpaperDrawable == null) {
            // 设置默认背景
            wallpaperEnabled = false
            val drawable = context.resources.getDrawable(theme.getBackgroundResId())
            setBackground(drawable)
        }

        // The label colors are fixed: black for the score and partly transparent black for the
        // high score.
        scoreLabel.setColor(Color.BLACK)
        hiScoreLabel.setColor(Color.argb(0xC8, 0, 0, 0))

        backgroundPattern.setColors(
            theme.getPanelColor(),
            theme.getDialogColor(),
            theme.getOverlayColor()
        )

        // The bitmap needs a cell size, so without a layout it is loaded later by updateLayout.
        val layout = this.layout
        if (layout != null) {
            loadBallBitmap(layout.cellSize, theme.getOrder())
            invalidate()
        }
    }

    /**
     * 将当前内部状态打包为 GameMemento，供外界持久化。
     * @return 当前游戏状态快照
     */
    fun saveState(): GameMemento {
        // Copies the whole queue, including batch entries not yet dropped, plus each ball's color,
        // action state and cell.
        val nextRows = IntArray(nextBallQueue.size()) { nextBallQueue.get(it) }
        val balls = LinkedList<GameMemento.BallInfo>()
        board.forEachBall { ball, pos ->
            if (ball != null) {
                val ballInfo = GameMemento.BallInfo(ball.getRow(), ball.getActionState(), pos!!)
                balls.add(ballInfo)
            }
            true
        }
        val game = GameMemento(nextRows, balls.toTypedArray())
        game.paused = (state == GameState.Playing)
        game.savedAt = Date()
        // Stores the counter rather than the shown score, and the turn count as the level.
        game.score = scoreCounter.value()
        game.level = turnCount
        return game
    }

    fun startGame() {
        // Accepted once, from Inited; a second call throws.
        if(this.state != GameState.Inited){
            throw IllegalStateException("状态错误!")
        }
        state = GameState.Starting
        savedState = null

        // Starts the frame loop; the game itself begins on a later frame once a layout exists.
        handler.postDelayed(frameRunnable, 0)
    }

    fun loadGame(savedState: GameMemento?){
        if(this.state != GameState.Inited){
            throw IllegalStateException("状态错误!")
        }
        state = GameState.Starting
        // A null save leads to a fresh game, the same as startGame.
        this.savedState = savedState

        handler.postDelayed(frameRunnable, 0)
    }

    /**
     * 停止游戏循环并释放 Bitmap 资源。
     */
    fun release() {
        // The loop ends at its next frame, while the bitmap is freed right away.
        released = true
        releaseBallBitmap()
    }

    /**
     * 触发 View 重绘。
     */
    private fun invalidateBoard() = invalidate()

    private fun invalidateScene() = invalidate()

    /** 在当前位置查找连成线的球 */
    private fun findLineAt(posActive: Position): List<Ball>? {
        return lineFinder.find(board, posActive, 5)
    }

    /** 寻路 */
    private fun findPath(from: Position, to: Position): ArrayList<Position>? {
        return pathFinder.find(from, to)
    }

    /**
     * 将 grid 坐标转成 View 像素坐标
     */
    private fun positionToPixel(p: Position): PointF {
        return gridToPixel(p.row, p.col)
    }

    /**
     * 生成 3 个新球的颜色，入列等待放置
     */
    private fun enqueueNextBalls() {
        // Always adds one batch of three colors.
        for (i in 0 until 3) {
            nextBallQueue.add(this.colorPicker.randomColor())
        }
    }

    /**
     * 播放游戏音效
     */
    private fun playSound(effect: SoundEffect) {
        this.soundTheme?.play(effect)
    }

    /**
     * 设置游戏事件回调
     */
    fun setEventCallback(callback: BallEventCallback?) {
        this.eventCallback = callback
    }

    fun setNewBallAnimation(newBallAnimation: String?) {
        // Only the value "slide" turns the setting on; anything else, including null, turns it
        // off.
        Ball.setUseRectSize(newBallAnimation == "slide")
    }

    /**
     * 设置音效主题
     */
    fun setSoundTheme(soundTheme: SoundPlayer?) {
        this.soundTheme = soundTheme
    }

    fun pause() {
        // Only sets the flag; the loop stops at its next frame rather than at once.
        paused = true
    }

    /**
     * 遍历棋盘：遇到空格子或正在动画中的球时停止；
     * 所有格子都是静止的球时 isFull() 为 true（游戏结束）
     */
    private class FullBoardChecker : Board.Visitor<Ball> {
        /**
         * Starts false, so isFull stays false until markFull has run.
         */
        private var full = false
        override fun visit(ball: Ball?): Boolean {
            if(ball == null || ball.isAppearing() || ball.isMoving()){
                full = false
                return false
            }
            return true
        }

        fun isFull(): Boolean {
            return this.full
        }
        fun markFull() { this.full = true }
    }

    companion object{
        private const val TAG = "PPBallGameView"
    }
}
