package ballgame.view

import android.graphics.Bitmap
import android.graphics.PointF

/**
 * 封装缓存的 Bitmap 和其原点信息
 */
class CachedBitmap(bitmap: Bitmap, origin: PointF) {
    // Bitmap 实例
    private val bitmap = bitmap

    // 原点信息
    private val origin = origin

    // 获取 Bitmap 实例
    fun getBitmap(): Bitmap {
        return bitmap
    }

    // 获取原点信息
    fun getOrigin(): PointF {
        // The origin is where the grid's top-left corner sits inside the bitmap.
        return origin
    }
}
