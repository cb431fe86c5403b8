/*
 * Reversibly encodes text in three steps. Encrypt Base64url-encodes the text, maps it through
 * AlgorithmNameEncryptor.crypto, then shifts each known character by a cycling offset within
 * AlgorithmNameEncryptor.chars. Decrypt undoes these steps in reverse order. Blank input comes
 * back unchanged both ways.
 */
package top.myrest.myflow.data

import cn.hutool.core.codec.Base64

class SimpleDataEncryptor : DataEncryptor {
    override val algorithmName: String = "simple encryptor"
    // per-position character shifts
    private val offsets = listOf(1, 2, 3, 4, 5, 6, 7, 8)
    override fun encrypt(content: String): String {
        if (content.isBlank()) return content
        val base64Str = Base64.encodeUrlSafe(content)
        val replace = AlgorithmNameEncryptor.crypto(base64Str, encrypt = true, mapSpace = false)
        return crypto(replace, true)
    }

    override fun decrypt(content: String): String {
        if (content.isBlank()) return content
        val replace = crypto(content, false)
        val base64Str = AlgorithmNameEncryptor.crypto(replace, encrypt = false, mapSpace = false)
        // Decodes the Base64 produced by encodeUrlSafe in encrypt.
        return Base64.decodeStr(base64Str)
    }
    private fun crypto(content: String, encrypt:Boolean):String{
        // i counts every character, including unshifted ones, so encrypt and decrypt pick the same
        // offset at each position.
        var i = 0
        return content.fold(StringBuilder(), { sb, c ->
            val charIdx = AlgorithmNameEncryptor.charIdxMap[c]
            if (charIdx == null) {
                sb.append(c)
            } else {
                val offset = offsets[i % offsets.size]
                if (encrypt) {
                    // Example: index 5 at i = 9 takes offset 2 and becomes 7.
                    val newIdx = (charIdx + offset) % AlgorithmNameEncryptor.chars.size
                    sb.append(AlgorithmNameEncryptor.idxCharMap[newIdx])
                } else {
                    // Adding the alphabet size first keeps the value non-negative. Index 7 at i =
                    // 9 returns to 5.
                    val newIdx = (AlgorithmNameEncryptor.chars.size + charIdx - offset) % AlgorithmNameEncryptor.chars.size
                    sb.append(AlgorithmNameEncryptor.idxCharMap[newIdx])
                }
            }
            i++
            sb
        }).toString()
    }
}
