/*
 * Derives a salted AES-128 key and IV, then encrypts or decrypts a message by transforming only
 * its first 16 bytes and, if it is longer, its last 16 bytes. Each chunk is XORed with the IV
 * before AES encryption, and AES-decrypted before the same XOR. Decryption handles the chunks in
 * reverse order because they overlap when a message is 17 to 31 bytes long.
 */
package coffee.liz.rookery.bt

/**
 * Encrypts and decrypts GAN cube messages: the first and last 16-byte chunks are
 * AES-128 encrypted with a salted key and XORed with a salted IV.
 * */
class GanEncrypter(private val aes: Aes128, baseKey: ByteArray, baseIv: ByteArray, salt: ByteArray) {
    constructor(aes: Aes128, keyIv: GanDefinitions.KeyIv, mac: String) : this(
        aes,
        keyIv.key,
        keyIv.iv,
        GanDefinitions.saltFromMac(mac)
    )

    val key: ByteArray = baseKey.copyOf()
    val iv: ByteArray = baseIv.copyOf()

    init {
        require(baseKey.size == 16) { "Key must be 16 bytes (128-bit) long" }
        require(baseIv.size == 16) { "Iv must be 16 bytes (128-bit) long" }
        require(salt.size == 6) { "Salt must be 6 bytes (48-bit) long" }

        for (i in 0 until 6) {
            // Only the first six bytes take the salt, added modulo 255: base 200 plus salt 100
            // gives 300 % 255 = 45.
            key[i] = (((baseKey[i].toUByte() + salt[i].toUByte()) % 255u).toInt() and 0xFF).toByte()
            iv[i] = (((baseIv[i].toUByte() + salt[i].toUByte()) % 255u).toInt() and 0xFF).toByte()
        }
    }

    private fun encryptChunk(buf: ByteArray, off: Int) {
        val block = ByteArray(16) { i -> (buf[off + i].toUByte() xor iv[i].toUByte()).toByte() }
        val encrypted = aes.encryptBlock(key, block)
        encrypted.copyInto(buf, off)
    }

    private fun decryptChunk(buf: ByteArray, off: Int) {
        val encrypted = buf.copyOfRange(off, off + 16)
        val decrypted = aes.decryptBlock(key, encrypted)
        for (i in 0 until 16) {
            buf[off + i] = (decrypted[i].toUByte() xor iv[i].toUByte()).toByte()
        }
    }

    fun encrypt(data: ByteArray): ByteArray {
        require(data.size >= 16) { "Data must be at least 16 bytes long" }
        val res = data.copyOf()
        encryptChunk(res, 0)
        // For a 20-byte message the tail chunk starts at 4, so it re-encrypts bytes 4–15 of the
        // head that was just encrypted.
        if (res.size > 16) encryptChunk(res, res.size - 16)
        return res
    }

    fun decrypt(data: ByteArray): ByteArray {
        require(data.size >= 16) { "Data must be at least 16 bytes long" }
        val res = data.copyOf()
        // The tail was encrypted last, so it must be undone first to restore the overlapping head
        // bytes.
        if (res.size > 16) decryptChunk(res, res.size - 16)
        decryptChunk(res, 0)
        return res
    }
}
