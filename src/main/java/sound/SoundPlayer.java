/*
 * Declares sound playback, a volume setter and a ready flag that callers set and read.
 */
package sound;

/**
 * Plays the game's sound effects; volume is 0 to 100.
 */
public interface SoundPlayer {
    void play(SoundEffect effect);

    void setVolume(int volume);

    boolean isReady();

    void setReady(boolean ready);
}
