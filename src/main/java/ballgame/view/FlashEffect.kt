/*
 * Blinks an effect by toggling its visibility on a repeating animation, then returns control
 * through a callback. Progress happens only while onAnimate is driven each frame. Each flash call
 * cancels any earlier flash and restarts the count.
 */
package ballgame.view

import android.view.View
import engine.Animation
import engine.ViewEffect

/**
 * 表示在控件上控制闪烁效果的视觉效果。
 *
 * FlashEffect类管理闪烁动画，通过切换效果的可见性
 * 来创建闪烁效果。它继承自ViewEffect类，
 * 并使用Animation对象来管理动画定时和状态。
 *
 * @param widget The widget to apply the flashing effect to.
 */
class FlashEffect(private val widget: View) : ViewEffect() {
    // 管理FlashEffect动画状态的Animation对象
    private var animator: Animation?

    // 表示FlashEffect当前执行的帧数
    private var count: Int

    // 表示FlashEffect动画中的总帧数
    private var total: Int

    protected override fun onAnimate(deltaTime: Float) {
        if (animator != null) {
            animator!!.advance(deltaTime)
        }
    }

    /**
     * 控制控件的闪烁效果，最终调用 done
     *
     * @param done 播放操作完成的回调函数
     */
    fun flash(done: () -> Unit) {
        if (animator != null) {
            animator!!.cancel()
        }
        count = 0
        total = 3
        // Hidden first. Ticks with count 0, 1 and 2 then set it visible, hidden and visible, so
        // the effect ends shown.
        isVisible = false
        animator = object : Animation() {
            override fun tick() {
                if (count < total) {
                    this@FlashEffect.isVisible = count % 2 == 0
                    widget.invalidate()
                    count++
                } else {
                    // The fourth tick stops the animation and calls done once.
                    animator?.cancel()
                    done()
                }
            }
        }
        animator?.let {
            it.setDuration(0.1f)
            it.start()
        }
    }

    /**
     * 构造一个表示动画的FlashEffect类的实例。
     *
     * 该类继承自ViewEffect，并保存对需要重绘的View对象的引用。
     *
     * @param widget 应用闪烁效果的Widget。
     */
    init {
        animator = null
        count = 0
        total = 0
    }
}
