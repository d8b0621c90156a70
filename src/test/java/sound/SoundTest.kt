/*
 * Checks that the sound player plays a sound only after its sounds have loaded and while isReady
 * is true. Loading runs off the test thread, so the test waits on its callback with
 * runFramesUntil. It then reads the private SoundPool's shadow to see which resources were played.
 */
package sound

import android.media.SoundPool
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.runFramesUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @Test
    fun playsOnlyOnceLoadedAndReady() {
        val player = ClassicSoundPlayer(RuntimeEnvironment.getApplication(), false)
        player.isReady = true
        // This play comes before any load. The assertFalse further down also shows that it left no
        // record in the pool.
        player.play(SoundEffect.SoundAddNewBall)
        var loaded = false
        // load reports completion through this callback; runFramesUntil waits until it has been
        // called.
        player.load { loaded = true }
        runFramesUntil { loaded }
        val pool = ClassicSoundPlayer::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(player) as SoundPool
        // With isReady false, play must not reach the pool even though the sounds are loaded.
        player.isReady = false
        player.play(SoundEffect.SoundAddNewBall)
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.add_new_ball))
        player.isReady = true
        player.play(SoundEffect.SoundAddNewBall)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.add_new_ball))
    }
}
