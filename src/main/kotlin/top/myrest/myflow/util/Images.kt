/*
 * Image helpers: reading the widest decodable picture out of an .icns icon container, and encoding
 * an image as Base64 PNG text.
 */
package top.myrest.myflow.util

import cn.hutool.core.img.ImgUtil
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import javax.imageio.ImageIO

object Images {

    /**
     * Reads the largest picture an .icns file holds in a format ImageIO can decode (the PNG
     * entries of current icon files); null when there is none or the file cannot be read.
     */
    fun readIcnsMaxImage(file: File): Image? {
        if (!file.isFile) {
            return null
        }
        return try {
            var maxImage: BufferedImage? = null
            DataInputStream(file.inputStream().buffered()).use { input ->
                // Header: "icns" and the file length, then entries of type, length and data.
                input.readInt()
                val total = input.readInt()
                var read = 8
                // Each entry length counts its own 8-byte header, so read advances by the full
                // length. Example: total 1000 and a first entry of length 300 leave read at 308.
                while (read + 8 <= total) {
                    input.readInt()
                    val length = input.readInt()
                    // A length under 8 cannot cover its own header, so the walk stops here rather
                    // than sizing a negative array.
                    if (length < 8) break
                    val data = ByteArray(length - 8)
                    input.readFully(data)
                    read += length
                    // Entries ImageIO cannot decode are skipped; their bytes are already consumed,
                    // so the walk stays aligned with the next entry.
                    val image = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() ?: continue
                    // Width alone decides, and on a tie the earlier entry is kept.
                    if (maxImage == null || image.width > maxImage!!.width) {
                        maxImage = image
                    }
                }
            }
            maxImage
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * The image as Base64 text of its PNG bytes.
 */
fun Image.toBase64(): String = ImgUtil.toBase64(this, ImgUtil.IMAGE_TYPE_PNG)
