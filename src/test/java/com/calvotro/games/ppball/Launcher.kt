/*
 * Drives the whole app start once and saves what the screen shows as a PNG.
 */
package com.calvotro.games.ppball

import android.graphics.Bitmap
import android.graphics.Canvas
import com.calvotro.games.ppball.gameview.PPBallGameView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start, with Robolectric as its host: PPBallApplication, then PPBallActivity through
 * its lifecycle, frames until the game shows, and a screenshot of the screen in
 * target/screenshot.png. Run by the README's start command; it is no part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(PPBallActivity::class.java).setup().get()
        val view = activity.findViewById<PPBallGameView>(R.id.gameview)
        // Five balls is the count a new game starts with. The 500 ms that follow let their
        // animations finish before the picture is taken.
        runFramesUntil { view.isShown && view.saveState().balls.size >= 5 }
        runFrames(500)
        val root = activity.window.decorView
        // Because of GraphicsMode NATIVE, drawing into this bitmap gives real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        val file = File("target/screenshot.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PPBall started: ${view.saveState().balls.size} balls on the board, screenshot in ${file.absolutePath}")
    }
}
