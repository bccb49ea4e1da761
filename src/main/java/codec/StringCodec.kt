/*
 * Hashes text with MD5 into 32 lowercase hex characters, two per digest byte.
 */
package codec

import java.security.MessageDigest

object StringCodec {
    /** 字符串 UTF-8 字节的 MD5，小写十六进制 */
    fun encode(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
