/*
 * Lists the game events that the sound player maps to clips.
 */
package sound

enum class SoundEffect {
    SoundAddNewBall,
    SoundIncreaseScore,
    SoundInvalidPos,
    SoundMoveBall,
    SoundNewHighScore,
    SoundRemoveBall,
    SoundSelectBall,
}
