package com.calvotro.games.ppball

import android.os.Looper
import android.view.View
import android.widget.ViewSwitcher
import com.calvotro.games.ppball.gameview.PPBallGameView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsANewGame() {
        val activity = Robolectric.buildActivity(PPBallActivity::class.java).setup().get()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(1)
        }
        val switcher = activity.findViewById<ViewSwitcher>(R.id.switcher)
        val view = activity.findViewById<PPBallGameView>(R.id.gameview)
        assertEquals(view, (switcher.currentView as android.view.ViewGroup).getChildAt(0))
        val state = view.saveState()
        assertEquals(5, state.balls.size)
        assertEquals(3, state.nextBalls.size)
        println("size ${view.width}x${view.height} visible=${view.visibility == View.VISIBLE}")
    }
}
