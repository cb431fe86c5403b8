/*
 * Scrambles short strings, such as encryptor class names, by shifting each character through a
 * fixed character table by an amount that depends on its position, and undoes this with the
 * reverse shift. Results in both directions are cached per input. crypto reads the forward and
 * reverse index maps that the init block fills from the table.
 */
package top.myrest.myflow.data

import java.util.concurrent.ConcurrentHashMap

object AlgorithmNameEncryptor : DataEncryptor {

    private val offsets = listOf(7, 92, 18, 89, 36, 72, 49, 57)

    // Set up caches
    private val encryptCache = ConcurrentHashMap<String, String>()
    private val decryptCache = ConcurrentHashMap<String, String>()

    internal val chars = listOf(
        'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
        '7', '8', '9', '6', '5', '4',
        'l', 'k', 'j', 'h', 'g', 'f', 'd', 's',
        'a', 'z', 'x', 'c', 'v', 'b', 'n', 'm',
        '1', '2', '3',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    )

    internal val idxCharMap = mutableMapOf<Int, Char>()
    internal val charIdxMap = mutableMapOf<Char, Int>()

    /**
     * This is twice the table size, so adding it keeps the decrypt subtraction non-negative
     * without changing the result modulo the table size.
     */
    private val max = chars.size * 2

    init {
        chars.apply {
            forEachIndexed { index, char ->
                idxCharMap[index] = char
                charIdxMap[char] = index
            }
        }
    }

    override val algorithmName: String = "algorithm name encryptor"

    override fun encrypt(content: String): String = encryptCache.computeIfAbsent(content) { crypto(it, true, true) }

    override fun decrypt(content: String): String = decryptCache.computeIfAbsent(content) { crypto(it, false, true) }

    // Shifts every known char by an offset chosen from its position; unknown chars pass through,
    // with whitespace and '-' swapped when mapSpace is set.
    internal fun crypto(content: String, encrypt: Boolean, mapSpace: Boolean): String {
        val sb = StringBuilder()
        var i = 0
        for (c in content) {
            val idx = charIdxMap[c]
            if (idx == null) {
                // A tab encrypts to '-' and then decrypts back as a space.
                if (mapSpace && c.isWhitespace()) {
                    sb.append('-')
                } else if (mapSpace && c == '-') {
                    sb.append(' ')
                } else {
                    sb.append(c)
                }
            } else {
                // The offset cycles by position, so position 8 reuses offsets[0]. The counter i
                // also advances on pass-through characters, so each one changes the offsets used
                // for the characters after it.
                val offset = offsets[i % offsets.size]
                if (encrypt) {
                    val newIdx = (idx + offset) % chars.size
                    sb.append(idxCharMap[newIdx])
                } else {
                    val oldIdx = (max + idx - offset) % chars.size
                    sb.append(idxCharMap[oldIdx])
                }
            }
            i++
        }
        return sb.toString()
    }

}
