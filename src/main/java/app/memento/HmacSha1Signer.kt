/*
 * Signs a byte range with a Mac keyed by the given key, through one shared instance.
 */
package app.memento

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class HmacSha1Signer private constructor() {
    private val digestLength = 20

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(buffer: ByteSlice, key: ByteArray): ByteArray {
        // The algorithm name is decoded from a Base64 constant on each call and used for both the
        // key spec and the Mac, so the two always match.
        val signatureAlgorithm = String(Base64.decode("SG1hY1NIQTE=", Base64.DEFAULT), StandardCharsets.UTF_8)
        val sks = SecretKeySpec(key, signatureAlgorithm)
        val mac = Mac.getInstance(signatureAlgorithm)
        mac.init(sks)
        // Only the size bytes starting at offset are authenticated.
        mac.update(buffer.bytes, buffer.offset, buffer.size)
        return mac.doFinal()
    }

    val sigLen: Int
        get() = digestLength

    companion object {
        @JvmStatic
        val instance: HmacSha1Signer = HmacSha1Signer()
    }
}
