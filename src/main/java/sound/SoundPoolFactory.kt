/*
 * Builds a SoundPool set up for game sound effects, with a caller-chosen stream limit; each call
 * returns a new pool.
 */
package sound

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build

object SoundPoolFactory {

    /**
     * SoundPool.Builder and AudioAttributes require API 21, as the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createSoundPool(maxSounds: Int): SoundPool {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_GAME)
            .build()

        return SoundPool.Builder()
            .setMaxStreams(maxSounds)
            .setAudioAttributes(audioAttributes)
            .build()
    }

    fun getSoundPool(maxSounds: Int): SoundPool {
        return createSoundPool(maxSounds)
    }
}
