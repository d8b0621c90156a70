package ballgame.view

/**
 * ActionState 枚举类表示一个操作的状态
 */
enum class ActionState(
    /**
     * 获取当前枚举值对应的整数表示
     *
     * @return 枚举值的整数表示
     */
    val value: Int
) {

    /**
     * 普通状态
     */
    ACTION_STATE_NORMAL(0),

    /**
     * 已选中状态
     */
    ACTION_STATE_SELECTED(1),

    /**
     * 移动状态
     */
    ACTION_STATE_MOVING(2),

    /**
     * 出现中
     */
    ACTION_STATE_APPEARING(3),

    /**
     * 消失中
     */
    ACTION_STATE_DISAPPEARING(4);

    companion object {
        /**
         * 根据整数原始值获取对应的 ActionState 枚举值
         *
         * @param rawValue 整数原始值
         * @return 对应的 ActionState 枚举值
         */
        fun fromValue(rawValue: Int): ActionState {
            // This is the inverse of value for 0..4. Any other integer throws.
            return when (rawValue) {
                0 -> ACTION_STATE_NORMAL
                1 -> ACTION_STATE_SELECTED
                2 -> ACTION_STATE_MOVING
                3 -> ACTION_STATE_APPEARING
                4 -> ACTION_STATE_DISAPPEARING
                else -> throw Exception("invalid rawValue $rawValue")
            }
        }
    }
}
