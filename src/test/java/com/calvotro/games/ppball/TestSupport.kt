/*
 * Helpers shared by the Robolectric tests. They advance the main looper frame by frame, start
 * PPBallActivity and wait for its balls, pick options-menu items, tap board cells at their drawn
 * centres, and build a full board that ends the game. runFrames is the clock for the others:
 * startGame and runFramesUntil poll with it, and menu runs one frame so the selection takes
 * effect.
 */
package com.calvotro.games.ppball

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.menu.MenuBuilder
import app.memento.GameMemento
import ballgame.view.ActionState
import com.calvotro.games.ppball.gameview.PPBallGameView
import ballgame.view.BallLayout
import grid.Position
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Runs the main looper, and so the game view's own frame loop, for [millis]. The view times its
 * animations by System.nanoTime, so each frame also lets 16 ms of real time pass.
 */
fun runFrames(millis: Long = 1000) {
    val looper = shadowOf(Looper.getMainLooper())
    var left = millis
    while (left > 0) {
        // The sleep lets System.nanoTime move forward and idleFor moves the looper's clock; the
        // view's animations need both to advance.
        Thread.sleep(16)
        looper.idleFor(Duration.ofMillis(16))
        // Time goes in whole 16 ms frames, so the total is rounded up. runFrames(20) runs two
        // frames, or 32 ms, and runFrames(0) runs none.
        left -= 16
    }
}

/** Runs frames until [done] holds, giving background work (the sound loading) time as well. */
fun runFramesUntil(done: () -> Boolean) {
    // There are at most 500 checks, about 8 s of frames; if done still fails after that, check
    // throws IllegalStateException.
    repeat(500) {
        if (done()) return
        runFrames(16)
    }
    check(done()) { "still not done after 500 frames" }
}

/** Starts the game and waits for its first balls. */
fun startGame(): Pair<PPBallActivity, PPBallGameView> {
    val activity = Robolectric.buildActivity(PPBallActivity::class.java).setup().get()
    val view = activity.findViewById<PPBallGameView>(R.id.gameview)
    runFramesUntil { view.saveState().balls.isNotEmpty() }
    return activity to view
}

/** Picks the item [id] of [activity]'s options menu, as the player does. */
fun menu(activity: Activity, id: Int): MenuItem {
    // Each call builds a new MenuBuilder, so no item state carries over from one call to the next.
    val menu = MenuBuilder(activity)
    activity.onCreateOptionsMenu(menu)
    val item = menu.findItem(id)
    activity.onOptionsItemSelected(item)
    runFrames(16)
    // The item is looked up again after the selection, so its icon is the one the activity has
    // just set.
    return menu.findItem(id)
}

fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Taps the cell [position] of [view] as a finger would. */
fun tap(view: PPBallGameView, position: Position) {
    // The layout comes from the view's current size, so the view must already be laid out.
    val layout = BallLayout.computeLayout(view.context, view.width, view.height)
    // The game view maps a row to x and a column to y.
    val x = layout.gridOrigin.x + (position.row + 0.5f) * layout.cellSize
    // The + 0.5 aims at the cell's centre. For example, with origin x 40 and cell size 100, row 2
    // gives x = 40 + 2.5 × 100 = 290.
    val y = layout.gridOrigin.y + (position.col + 0.5f) * layout.cellSize
    // DOWN and UP land at the same point with no MOVE between them, which is a plain tap.
    val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)
    view.dispatchTouchEvent(down)
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
}

/** 81 resting balls in which no two neighbours share a colour, so no line can clear. */
fun fullBoard(): Array<GameMemento.BallInfo> {
    // Colour 2, which acts as the wildcard in GameTest, is left out so that nothing can bridge a
    // line.
    val colors = intArrayOf(0, 1, 3, 4, 5, 6, 7)
    return Array(81) {
        // For row r and column c the colour index is (3r + c) % 7. A side neighbour differs by 1,
        // a neighbour above or below by 3, and a diagonal by 2 or 4, never 0 mod 7, so no two
        // touching balls match.
        GameMemento.BallInfo(colors[(it / 9 * 3 + it % 9) % 7], ActionState.ACTION_STATE_NORMAL, Position(it / 9, it % 9))
    }
}
