/*
 * Reads and writes a FlatBuffers game-state table. The factory builds strings and vectors first,
 * then records their offsets and the scalars in one table. getRootAsGameState finds that table in
 * a finished buffer so the getters can read it. Ball entries are separate BallAction tables
 * reached through a vector of offsets, while next ball colors are plain ints stored inline in
 * their vector. Absent fields read as 0, false or null.
 */
package app.game

import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.google.flatbuffers.Constants
import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

class GameState : Table() {

    fun getBall(j: Int): BallAction? = getBall(BallAction(), j)

    fun getBall(obj: BallAction, j: Int): BallAction? {
        val o = __offset(18)
        // Vector elements are 4-byte offsets: for j = 2 the entry sits 8 bytes past the vector
        // start, and __indirect follows it to the BallAction table. j must stay below ballsLength;
        // it is not checked here.
        return if (o != 0) obj.wrapAt(__indirect(__vector(o) + j * 4), bb) else null
    }

    val ballsLength: Int
        get() {
            val o = __offset(18)
            return if (o != 0) __vector_len(o) else 0
        }

    val isPlaying: Boolean
        get() {
            val o = __offset(4)
            // Absent reads false; any non-zero byte reads true.
            return o != 0 && 0.toByte() != bb[o + bb_pos]
        }

    val placedBallCount: Int
        get() {
            val o = __offset(6)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val score: Int
        get() {
            val o = __offset(8)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val deviceId: String?
        get() {
            val o = __offset(10)
            // Null when the field is absent, including when 0 was passed as its offset to
            // createGameState.
            return if (o != 0) __string(o + bb_pos) else null
        }

    val playerId: String?
        get() {
            val o = __offset(12)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val createdAt: Long
        get() {
            val o = __offset(14)
            return if (o != 0) bb.getLong(o + bb_pos) else 0
        }

    fun getNextBallColor(j: Int): Int {
        val o = __offset(16)
        // Ints are stored inline, so element j is read directly at vector start + j × 4, without
        // the indirection getBall uses.
        return if (o != 0) bb.getInt(__vector(o) + j * 4) else 0
    }

    val nextBallColorsLength: Int
        get() {
            val o = __offset(16)
            return if (o != 0) __vector_len(o) else 0
        }

    fun wrapAt(_i: Int, _bb: ByteBuffer): GameState {
        initFrom(_i, _bb)
        return this
    }

    fun initFrom(i: Int, _bb: ByteBuffer) {
        __reset(i, _bb)
    }

    companion object GameStateFactory {
        fun getRootAsGameState(_bb: ByteBuffer): GameState {
            return initGameState(_bb, GameState())
        }

        fun initGameState(_bb: ByteBuffer, obj: GameState): GameState {
            // Switches the caller's buffer to little-endian, the byte order FlatBuffers data uses.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The root is the uoffset stored at the buffer's position, relative to that position:
            // position 0 holding 12 puts the table at 12.
            return obj.wrapAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }

        fun validateVersion() {
            // Only references a library constant marker; it reads no buffer.
            Constants.FLATBUFFERS_1_12_0()
        }

        fun createGameState(builder: FlatBufferBuilder, playing: Boolean, placedBallCount: Int, score: Int, deviceIdOffset: Int, playerIdOffset: Int, createdAt: Long, nextBallColorsOffset: Int, ballsOffset: Int): Int {
            // 8 fields. Every string and vector referenced here must already be built, because
            // objects cannot be nested inside an open table.
            builder.startTable(8)
            addCreatedAt(builder, createdAt)
            addBalls(builder, ballsOffset)
            addNextBallColors(builder, nextBallColorsOffset)
            addPlayerId(builder, playerIdOffset)
            addDeviceId(builder, deviceIdOffset)
            addScore(builder, score)
            addPlacedBallCount(builder, placedBallCount)
            addPlaying(builder, playing)
            return endGameState(builder)
        }

        fun endGameState(builder: FlatBufferBuilder): Int {
            val o = builder.endTable()
            return o
        }

        fun addBalls(builder: FlatBufferBuilder, balls: Int) {
            builder.addOffset(7, balls, 0)
        }

        fun createBallsVector(builder: FlatBufferBuilder, data: IntArray): Int {
            builder.startVector(4, data.size, 4)
            // The builder writes back to front, so adding in reverse leaves data[0] first in the
            // vector.
            for (i in data.indices.reversed()) {
                builder.addOffset(data[i])
            }
            return builder.endVector()
        }

        fun addCreatedAt(builder: FlatBufferBuilder, createdAt: Long) {
            builder.addLong(5, createdAt, 0)
        }

        fun addNextBallColors(builder: FlatBufferBuilder, nextBallColors: Int) {
            builder.addOffset(6, nextBallColors, 0)
        }

        fun createNextBallColorsVector(builder: FlatBufferBuilder, data: IntArray): Int {
            builder.startVector(4, data.size, 4)
            for (i in data.indices.reversed()) {
                builder.addInt(data[i])
            }
            return builder.endVector()
        }

        fun addPlayerId(builder: FlatBufferBuilder, playerId: Int) {
            builder.addOffset(4, playerId, 0)
        }

        fun addDeviceId(builder: FlatBufferBuilder, deviceId: Int) {
            builder.addOffset(3, deviceId, 0)
        }

        fun addScore(builder: FlatBufferBuilder, score: Int) {
            builder.addInt(2, score, 0)
        }

        fun addPlacedBallCount(builder: FlatBufferBuilder, placedBallCount: Int) {
            builder.addInt(1, placedBallCount, 0)
        }

        fun addPlaying(builder: FlatBufferBuilder, playing: Boolean) {
            builder.addBoolean(0, playing, false)
        }
    }
}
