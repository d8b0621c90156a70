/*
 * Plays short game sound effects from a SoundPool and picks a random variant when an effect has
 * several clips. The resource table is fixed at construction. load creates the pool and starts a
 * background task that loads each clip through the pool. On completion the task stores the pool's
 * sound IDs and runs the caller's callback. play does nothing until the player is both marked
 * ready and loaded. release cancels any pending load, frees the pool and resets the state, so load
 * can run again. The methods that touch the pool state are @Synchronized on the instance.
 */
package sound

import android.content.Context
import android.media.SoundPool
import android.os.AsyncTask
import app.util.AppUtil
import app.util.Logger
import com.calvotro.games.ppball.R

class ClassicSoundPlayer(private val context: Context, lowMemoryMode: Boolean) : SoundPlayer {

    /**
     * Maps each effect to its raw resource IDs; it is never modified, and the loading task reads
     * it on a background thread.
     */
    private val soundMap: Map<SoundEffect, Array<Int>> = buildSoundMap(lowMemoryMode)

    /**
     * Set only through setReady and independent of loading; play requires both ready and loaded.
     */
    private var ready: Boolean = false
    private var soundPool: SoundPool? = null
    private var loaded: Boolean = false
    /**
     * Maps each effect to the sound IDs returned by the pool, and is filled only when a load
     * completes. Effects whose clips all failed to load have no entry.
     */
    private var loadedSounds: MutableMap<SoundEffect, Array<Int>>? = null
    private var onLoaded: (() -> Unit)? = null
    private var loadTask: LoadSoundsTask? = null
    /**
     * Kept as a 0..1 fraction, starting at 0.5 until setVolume is called.
     */
    private var volume = 0.5f

    @Synchronized
    override fun play(effect: SoundEffect) {
        if (!isReady()) return
        if (!loaded) {
            Logger.warn("ClassicSoundPlayer", "try to play sound but not load finished")
            return
        }
        val soundPool = soundPool ?: run {
            Logger.warn("ClassicSoundPlayer", "try to play sound but mSoundPool is null")
            return
        }
        val loadedSounds = loadedSounds ?: run {
            Logger.warn("ClassicSoundPlayer", "try to play sound but mLoadedSounds is empty")
            return
        }
        // An effect missing from the loaded map makes this throw a NullPointerException.
        val sounds = loadedSounds[effect]!!
        // A single clip is played directly; with several clips, AppUtil.randomInt is asked for an
        // index between 0 and size - 1.
        val soundIndex = when (sounds.size) {
            1 -> 0
            0 -> {
                Logger.error("ClassicSoundPlayer", "Sound $effect not exist")
                throw IllegalArgumentException()
            }
            else -> {
                AppUtil.randomInt(0, sounds.size - 1)
            }
        }
        val sound = sounds[soundIndex]
        // Uses the same volume on both channels, priority 0, no looping and a normal playback
        // rate.
        soundPool.play(sound, volume, volume, 0, 0, 1f)
    }

    /**
     * Loads the sounds of [soundMap] in the background and invokes [cb] when loading finishes.
     */
    @Synchronized
    fun load(cb: () -> Unit) {
        // A finished load and a load still running both reject a second call; release clears both
        // conditions.
        if (loaded) throw IllegalStateException("already loaded")
        if (loadTask != null) throw IllegalStateException("only allow load once")
        // The pool is created here rather than in the constructor, so a released player gets a
        // fresh pool on its next load.
        soundPool = SoundPoolFactory.getSoundPool(calculateMaxStreams())
        onLoaded = cb
        loadTask = LoadSoundsTask(this)
        loadTask!!.execute()
    }

    override fun setVolume(vol: Int) {
        // For example, 75 becomes 0.75f; values outside 0..100 are rejected before volume changes.
        if (vol !in 0..100) throw IllegalArgumentException("volume out of bound")
        volume = vol / 100f
    }

    /**
     * Releases all the resources and unloads all the sounds.
     */
    @Synchronized
    fun release() {
        // Cancelling first lets the task stop loading clips into a pool that is about to be freed;
        // dropping onLoaded keeps the old callback from running later.
        loadTask?.cancel(true)
        loadTask = null
        onLoaded = null
        loadedSounds?.clear()
        loadedSounds = null

        soundPool?.release()
        soundPool = null

        loaded = false
    }

    /**
     * Returns a estimated number of max streams based on the [soundMap].
     */
    private fun calculateMaxStreams(): Int {
        // For example, seven effects give 2 + 7 / 2 = 5 streams, using integer division.
        return 2 + soundMap.size / 2
    }

    @Synchronized
    private fun loadSoundResource(resId: Int): Int {
        // Returns -1 when the pool has already been released; the task skips such IDs.
        return soundPool?.load(context, resId, 1) ?: -1
    }

    @Synchronized
    private fun onSoundsLoaded(sounds: MutableMap<SoundEffect, Array<Int>>?) {
        // If the pool was released in the meantime, the result is discarded and the player stays
        // unloaded, but the callback still runs once.
        soundPool?.let {
            loadedSounds = sounds
            loaded = true
        }
        onLoaded?.invoke()
        onLoaded = null
    }

    override fun isReady(): Boolean = ready

    override fun setReady(value: Boolean) {
        ready = value
    }

    private class LoadSoundsTask(private val player: ClassicSoundPlayer) :
        AsyncTask<Void, Void, MutableMap<SoundEffect, Array<Int>>?>() {

        override fun doInBackground(vararg params: Void?): MutableMap<SoundEffect, Array<Int>>? {
            val loadedSounds = HashMap<SoundEffect, Array<Int>>(player.soundMap.size)

            for ((key, value) in player.soundMap) {
                // Cancellation is checked before each effect and each clip so that release can
                // stop the loop early; a cancelled task yields null.
                if (isCancelled) {
                    Logger.debug("ClassicSoundPlayer", "doInBackground isCancelled() at loop 1!")
                    break
                }
                val resIds: MutableList<Int> = ArrayList(value.size)
                for (i in 0 until value.size) {
                    if (isCancelled) {
                        Logger.debug("ClassicSoundPlayer", "doInBackground isCancelled() at loop 2!")
                        return if (isCancelled) null else loadedSounds
                    }
                    val loadedId = player.loadSoundResource(value[i])
                    if (loadedId != -1) {
                        resIds.add(loadedId)
                    }
                }
                // Effects with no clip that loaded successfully are left out of the map.
                if (resIds.size > 0) {
                    loadedSounds[key] = resIds.toTypedArray()
                }
            }
            return if (isCancelled) null else loadedSounds
        }

        override fun onPostExecute(result: MutableMap<SoundEffect, Array<Int>>?) {
            // onPostExecute runs on the main thread, so the completion callback is delivered
            // there.
            player.onSoundsLoaded(result)
        }
    }

    companion object {

        private fun buildSoundMap(lowMemoryMode: Boolean): Map<SoundEffect, Array<Int>> {
            val map = HashMap<SoundEffect, Array<Int>>(soundEffectCount)
            map[SoundEffect.SoundAddNewBall] = arrayOf(R.raw.add_new_ball)
            map[SoundEffect.SoundIncreaseScore] = arrayOf(R.raw.inc_score)
            map[SoundEffect.SoundInvalidPos] = arrayOf(R.raw.invalid_pos)
            map[SoundEffect.SoundNewHighScore] = arrayOf(R.raw.new_high_score)
            // Low memory mode keeps only two variants of each repeated sound
            if (lowMemoryMode) {
                map[SoundEffect.SoundMoveBall] = arrayOf(R.raw.move1, R.raw.move2)
                map[SoundEffect.SoundRemoveBall] = arrayOf(R.raw.remove1, R.raw.remove2)
                map[SoundEffect.SoundSelectBall] = arrayOf(R.raw.select1, R.raw.select2)
            } else {
                map[SoundEffect.SoundMoveBall] = arrayOf(
                    R.raw.move1, R.raw.move2, R.raw.move3, R.raw.move4, R.raw.move5, R.raw.move6
                )
                map[SoundEffect.SoundRemoveBall] = arrayOf(
                    R.raw.remove1, R.raw.remove2, R.raw.remove3, R.raw.remove4, R.raw.remove5, R.raw.remove6
                )
                map[SoundEffect.SoundSelectBall] = arrayOf(
                    R.raw.select1, R.raw.select2, R.raw.select3, R.raw.select4, R.raw.select5, R.raw.select6
                )
            }
            return map
        }

        /**
         * Used only as the initial map capacity; it is initialized with the companion before any
         * instance calls buildSoundMap.
         */
        private val soundEffectCount = SoundEffect.values().size
    }
}
