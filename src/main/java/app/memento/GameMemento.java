/*
 * Saves and restores one game in a single app-private file. save writes the GameState flat buffer,
 * then appends a signature over exactly those bytes, keyed by the package name and signer.
 * Storage.load splits the file by the signer's signature length, parses the buffer to get the
 * device id, recomputes the signature with it and only then rebuilds the memento. Some fields are
 * stored under other schema names: paused goes to the playing field, level to the placed-ball
 * count, and a ball's row and column to its x and y.
 */
package app.memento;

import android.content.Context;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;

import app.game.BallAction;
import app.game.GameState;
import ballgame.view.ActionState;
import grid.Position;

/**
 * A saved game: the board, the queued colours, the score and the turn count. It is stored as a
 * GameState flat buffer followed by its signature, made with a key derived from the device id it
 * was saved for; a file whose signature does not match loads as null.
 */
public class GameMemento {
    private static final String FILE_NAME = "savedgame.dat";

    /**
     * One shared Storage; it holds no state, since each call finds the file from the given
     * Context.
     */
    public static final Storage instance = new Storage();

    public static class BallInfo {
        public final int color;
        public final ActionState action;
        public final Position position;

        public BallInfo(int color, ActionState action, Position position) {
            this.color = color;
            this.action = action;
            this.position = position;
        }
    }

    public final int[] nextBalls;
    public final BallInfo[] balls;
    public boolean paused;
    /**
     * Defaults to the creation time; load replaces it with the stored time.
     */
    public Date savedAt = new Date();
    public int score;
    public int level;
    private String signer;

    public GameMemento(int[] nextRows, BallInfo[] balls) {
        this.nextBalls = nextRows;
        this.balls = balls;
    }

    public boolean isPaused() {
        return paused;
    }

    public Date getSavedAt() {
        return savedAt;
    }

    /** The device id the game was saved for. */
    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public void save(Context context) {
        // 256 is only the starting capacity; the builder grows as needed.
        FlatBufferBuilder builder = new FlatBufferBuilder(256);
        int[] ballOffsets = new int[balls.length];
        // Balls and vectors are built before the root table, since FlatBuffers needs every child
        // finished before the table that points to it.
        for (int i = 0; i < balls.length; i++) {
            BallInfo info = balls[i];
            ballOffsets[i] = BallAction.BallActionFactory.createBallAction(builder, info.color,
                    info.action.getValue(), (byte) info.position.getRow(), (byte) info.position.getCol());
        }
        int ballsOffset = GameState.GameStateFactory.createBallsVector(builder, ballOffsets);
        int nextOffset = GameState.GameStateFactory.createNextBallColorsVector(builder, nextBalls);
        // Offset 0 is passed when there is no signer, so no string is created.
        int deviceOffset = signer == null ? 0 : builder.createString(signer);
        // paused is written where load reads isPlaying, and level where load reads the placed-ball
        // count.
        int root = GameState.GameStateFactory.createGameState(builder, paused, level, score,
                deviceOffset, 0, savedAt.getTime(), nextOffset, ballsOffset);
        builder.finish(root);
        // sizedByteArray copies out just the finished bytes, which are the exact bytes that are
        // signed.
        byte[] data = builder.sizedByteArray();
        // Replaces any earlier save; the signature follows the buffer directly, so load can split
        // the file by length.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
            out.write(data);
            out.write(sign(context, data, data.length, signer));
        } catch (Exception e) {
            app.util.Logger.error("GameMemento", "save failed: " + e);
        }
    }

    private static byte[] sign(Context context, byte[] data, int size, String deviceId) throws Exception {
        // Save and load build the same key from package name, a colon and the device id; a null id
        // becomes the text null through string concatenation.
        byte[] key = (context.getPackageName() + ":" + deviceId).getBytes(StandardCharsets.UTF_8);
        // The ByteSlice lets load sign just the buffer part of the file without copying it.
        return HmacSha1Signer.getInstance().sign(new ByteSlice(data, 0, size), key);
    }

    /** Reads and removes the saved game of this app. */
    public static class Storage {
        /** @return the saved game, or null when there is none or it is not intact */
        public GameMemento load(Context context) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // Everything before the last getSigLen bytes is the buffer: a 120-byte file with a
                // 20-byte signature gives 100 buffer bytes and 20 signature bytes.
                int size = bytes.length - HmacSha1Signer.getInstance().getSigLen();
                // A file no longer than a signature holds no game.
                if (size <= 0) {
                    return null;
                }
                // Parsed before the check, because the device id that keys the signature is read
                // from the buffer.
                GameState state = GameState.GameStateFactory.getRootAsGameState(ByteBuffer.wrap(bytes, 0, size));
                byte[] signature = new byte[bytes.length - size];
                System.arraycopy(bytes, size, signature, 0, signature.length);
                // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
                // differing byte; a mismatch loads as null.
                if (!MessageDigest.isEqual(signature, sign(context, bytes, size, state.getDeviceId()))) {
                    return null;
                }
                int[] next = new int[state.getNextBallColorsLength()];
                for (int i = 0; i < next.length; i++) {
                    next[i] = state.getNextBallColor(i);
                }
                BallInfo[] balls = new BallInfo[state.getBallsLength()];
                for (int i = 0; i < balls.length; i++) {
                    BallAction ball = state.getBall(i);
                    balls[i] = new BallInfo(ball.getBallColor(), ActionState.Companion.fromValue(ball.getActionState()),
                            new Position(ball.getXPos(), ball.getYPos()));
                }
                GameMemento game = new GameMemento(next, balls);
                // These mirror the field mapping used by save.
                game.paused = state.isPlaying();
                game.level = state.getPlacedBallCount();
                game.score = state.getScore();
                game.savedAt = new Date(state.getCreatedAt());
                game.signer = state.getDeviceId();
                return game;
            } catch (IOException e) {
                // A missing file raises an IOException and so loads as null without a log.
                return null;
            } catch (Exception e) {
                // Buffer or signing errors are logged and also give null.
                app.util.Logger.error("GameMemento", "saved game unreadable: " + e);
                return null;
            }
        }

        public void clear(Context context) {
            // The result of delete is ignored, so clearing when there is no save is not an error.
            new File(context.getFilesDir(), FILE_NAME).delete();
        }
    }
}
