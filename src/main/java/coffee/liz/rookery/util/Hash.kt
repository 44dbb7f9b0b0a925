/*
 * Computes 64-bit FNV-1a hashes and renders them as 16-digit lowercase hex.
 */
package coffee.liz.rookery.util

internal fun fnv64(vararg parts: String): String {
    var h = -0x340d631b7bdddcdbL
    parts.forEachIndexed { i, p ->
        if (i > 0) h = (h xor 31L) * 0x100000001b3L
        for (b in p.encodeToByteArray()) h = (h xor (b.toLong() and 0xFF)) * 0x100000001b3L
    }
    // The unsigned conversion avoids a minus sign, and padding keeps leading zeros, so the result
    // is always 16 characters.
    return h.toULong().toString(16).padStart(16, '0')
}

internal fun fnv64(bytes: ByteArray): String {
  var h = -0x340d631b7bdddcdbL
  for (b in bytes) h = (h xor (b.toLong() and 0xFF)) * 0x100000001b3L
  return h.toULong().toString(16).padStart(16, '0')
}
