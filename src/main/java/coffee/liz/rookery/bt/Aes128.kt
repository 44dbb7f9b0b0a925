package coffee.liz.rookery.bt

/**
 * Single-block AES-128 primitive used for GAN frame encryption.
 *
 * Each call is one AES-128 block with the given [key].
 */
interface Aes128 {
    /**
     * Each call handles exactly one 16-byte block with a 16-byte key.
     */
    fun encryptBlock(key: ByteArray, block: ByteArray): ByteArray
    fun decryptBlock(key: ByteArray, block: ByteArray): ByteArray
}
