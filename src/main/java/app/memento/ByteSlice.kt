package app.memento

/**
 * [size] bytes of [bytes] from [offset].
 */
class ByteSlice(val bytes: ByteArray, val offset: Int, val size: Int)
