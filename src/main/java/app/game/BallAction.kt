/*
 * FlatBuffers table for one ball: the getters read four scalar fields from the wrapped buffer and
 * fall back to 0 when a field is absent, and the factory writes the same four fields into a
 * builder.
 */
package app.game

import java.nio.ByteBuffer
import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

class BallAction : Table() {

    val actionState: Int
        get() {
            // Vtable slot offsets are 4 + 2 × field index: 6 is field 1, which matches
            // addActionState's builder.addInt(1, ...).
            val o = __offset(6)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val ballColor: Int
        get() {
            val o = __offset(4)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val xPos: Byte
        get() {
            val o = __offset(8)
            return if (o != 0) bb[o + bb_pos] else 0
        }

    val yPos: Byte
        get() {
            val o = __offset(10)
            return if (o != 0) bb[o + bb_pos] else 0
        }

    /**
     * Repoints this instance at table position _i in _bb, so one object can be reused across
     * tables.
     */
    fun wrapAt(_i: Int, _bb: ByteBuffer): BallAction {
        initFrom(_i, _bb)
        return this
    }

    fun initFrom(i: Int, _bb: ByteBuffer) {
        __reset(i, _bb)
    }

    companion object BallActionFactory {
        fun createBallAction(builder: FlatBufferBuilder, ballColor: Int, actionState: Int, xPos: Byte, yPos: Byte): Int {
            // 4 is the field count; every add call must come between startTable and endTable, and
            // the builder skips a value equal to its 0 default, which still reads back as 0.
            builder.startTable(4)
            addActionState(builder, actionState)
            addBallColor(builder, ballColor)
            addYPos(builder, yPos)
            addXPos(builder, xPos)
            return endBallAction(builder)
        }

        fun endBallAction(builder: FlatBufferBuilder): Int {
            val o = builder.endTable()
            return o
        }

        fun addXPos(builder: FlatBufferBuilder, xPos: Byte) {
            builder.addByte(2, xPos, 0)
        }

        fun addYPos(builder: FlatBufferBuilder, yPos: Byte) {
            builder.addByte(3, yPos, 0)
        }

        fun addBallColor(builder: FlatBufferBuilder, ballColor: Int) {
            builder.addInt(0, ballColor, 0)
        }

        fun addActionState(builder: FlatBufferBuilder, actionState: Int) {
            builder.addInt(1, actionState, 0)
        }
    }
}
