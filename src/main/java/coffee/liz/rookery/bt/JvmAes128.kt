/*
 * Implements Aes128 on the JVM's javax.crypto: both methods call one helper that checks sizes,
 * builds a new unpadded ECB cipher and transforms exactly one 16-byte block.
 */
package coffee.liz.rookery.bt

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES-128 via the JVM's `javax.crypto` (ECB/NoPadding, one block in, one block out). */
object JvmAes128 : Aes128 {
    private fun run(mode: Int, key: ByteArray, block: ByteArray): ByteArray {
        require(key.size == 16 && block.size == 16) { "AES-128 needs a 16-byte key and block" }
        // A fresh Cipher is made per call, so no cipher state is shared between calls.
        val c = Cipher.getInstance("AES/ECB/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"))
        return c.doFinal(block)
    }

    override fun encryptBlock(key: ByteArray, block: ByteArray): ByteArray =
        run(Cipher.ENCRYPT_MODE, key, block)

    override fun decryptBlock(key: ByteArray, block: ByteArray): ByteArray =
        run(Cipher.DECRYPT_MODE, key, block)
}
