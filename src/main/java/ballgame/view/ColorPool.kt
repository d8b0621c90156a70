package ballgame.view

import app.util.AppUtil
import contract.ColorSource

/**
 * ColorPool 类实现了 ColorSource 接口，为游戏提供颜色池功能。
 *
 *  - 返回一个颜色集合；
 *  - 随机返回下一个颜色。
 *
 */
class ColorPool : ColorSource {
    // 定义用于匹配的 wildcard 颜色
    private val wildcardColor: Int

    // 用于存储可用颜色的数组
    private val colors: IntArray

    /**
     * 构造一个 ColorPool 类的实例。
     *
     * @param colorNum          可用颜色的数量
     * @param wildcardColor     可用颜色列表中作为wildcard颜色的索引
     */
    constructor(colorNum: Int, wildcardColor: Int) {
        this.wildcardColor = wildcardColor
        this.colors = IntArray(colorNum)

        // 将 colors 设为 [0,1,2,3,...,colorNum-1]
        for (i in colors.indices) {
            // Colors are plain indices from 0 to colorNum-1. wildcardColor is compared against
            // these indices.
            colors[i] = i
        }
    }

    /**
     * 随机返回当前选色板上的指定范围的颜色
     *
     * @return 返回指定范围里的颜色
     */
    fun randomColor(): Int {
        var color = AppUtil.randomInt(0, colors.size - 1)
        // 如果抽到 wildcard 颜色，则重新抽取一次
        if (color == wildcardColor) {
            // Only one redraw is made, so the wildcard can still be returned, just less often.
            color = AppUtil.randomInt(0, colors.size - 1)
        }
        return color
    }

    override fun getColors(): IntArray {
        // Returns the internal array, so writes by a caller change the pool.
        return colors
    }

    /**
     * 判断当前颜色是否是用于匹配的 wildcard 颜色
     *
     * @param color 颜色
     * @return 如果颜色是用于匹配的 wildcard 颜色，则返回 true，否则返回 false
     */
    override fun isWildcard(color: Int): Boolean {
        return color == wildcardColor
    }
}
