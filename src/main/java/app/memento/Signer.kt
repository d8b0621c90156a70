/*
 * Signing contract: a digest length and a sign method that may fail on a bad key or a missing
 * algorithm.
 */
package app.memento

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

interface Signer {
    fun getDigestLength(): Int
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(data: ByteSlice): ByteArray?
}
