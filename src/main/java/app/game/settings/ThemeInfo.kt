/*
 * Mutable record for one theme, filled in through setters by ThemeRegistry and read by
 * GameSettings and the preference screen.
 */
package app.game.settings

// 用來儲存主題的玩意
class ThemeInfo {
    /**
     * Key stored in the "theme" preference and used as the ListPreference entry value. findTheme
     * compares it ignoring case.
     */
    private var name: String = ""
    /**
     * String resource for the label shown to users, which the preference screen resolves with
     * getString.
     */
    private var nameResId: Int = 0
    private var backgroundColor: Int = 0
    private var backgroundResId: Int = 0
    private var panelColor: Int = 0
    private var dialogColor: Int = 0
    private var overlayColor: Int = 0
    /**
     * Style resource for the theme, such as AppTheme for the classic theme.
     */
    private var styleResId: Int = 0
    /**
     * Set by ThemeRegistry to the theme's position in its list.
     */
    private var order: Int = 0

    fun getOrder(): Int {
        return order
    }

    fun getBackgroundResId(): Int {
        return backgroundResId
    }

    // 獲取覆蓋色
    fun getOverlayColor(): Int {
        return overlayColor
    }

    fun getPanelColor(): Int {
        return panelColor
    }

    fun getDialogColor(): Int {
        return dialogColor
    }

    fun getName(): String {
        return name
    }

    fun getNameResId(): Int {
        return nameResId
    }

    // 獲取資源styleId
    fun getStyleResId(): Int {
        return styleResId
    }

    fun setOrder(order: Int) {
        this.order = order
    }

    fun setBackgroundResId(backgroundResId: Int) {
        this.backgroundResId = backgroundResId
    }

    fun setBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
    }

    fun setPanelColor(panelColor: Int) {
        this.panelColor = panelColor
    }

    fun setDialogColor(dialogColor: Int) {
        this.dialogColor = dialogColor
    }

    // 設定主題名稱
    fun setName(name: String) {
        this.name = name
    }

    fun setNameResId(nameResId: Int) {
        this.nameResId = nameResId
    }

    fun setStyleResId(styleResId: Int) {
        this.styleResId = styleResId
    }
}
