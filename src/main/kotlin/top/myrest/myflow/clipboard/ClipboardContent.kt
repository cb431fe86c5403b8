/*
 * Wraps an AWT Transferable with a detected content type and reads text, files or an image from it
 * lazily, once each, only for the matching type. The equals and hashCode methods compare a
 * per-type value: the text, a JSON list of file paths, or an image digest. This lets a repeated
 * clipboard snapshot be recognized as unchanged without comparing Base64 images.
 */
package top.myrest.myflow.clipboard

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.toBase64

/**
 * A snapshot of the clipboard content. Two contents are equal when their type and data are equal.
 */
class ClipboardContent(private val transferable: Transferable, val detectType: ClipboardContentType) {

    /**
     * Every read goes through getData, so an unsupported flavor or a read failure gives null
     * instead of an exception.
     */
    val text: String? by lazy {
        if (detectType.isText()) getData(DataFlavor.stringFlavor) as? String else null
    }

    val files: List<File> by lazy {
        // Elements that are not File are dropped, and a failed read gives an empty list.
        if (detectType.isFile()) (getData(DataFlavor.javaFileListFlavor) as? List<*>)?.filterIsInstance<File>() ?: emptyList()
        else emptyList()
    }

    /**
     * JSON array of the absolute paths.
     */
    val fileListAsJson: String by lazy {
        // For example, two files give ["/a.txt","/b.png"]; any other type gives "".
        if (detectType.isFile()) Jackson.toJsonString(files.map { it.absolutePath }) else ""
    }

    val image: Image? by lazy {
        if (detectType.isImage()) getData(DataFlavor.imageFlavor) as? Image else null
    }

    /**
     * Empty when there is no image or the type is not IMAGE; the Base64 conversion runs only on
     * first access.
     */
    val imageAsBase64: String by lazy {
        image?.toBase64() ?: ""
    }

    /**
     * Size and pixel hash of the image, cheaper to compare than its Base64 text.
     */
    private val imageDigest: String by lazy {
        // For a 1920x1080 BufferedImage this gives "1920x1080:" followed by the hash of its ARGB
        // pixel array; any other Image type falls back to its Base64 text.
        when (val img = image) {
            is BufferedImage -> "${img.width}x${img.height}:" +
                    img.getRGB(0, 0, img.width, img.height, null, 0, img.width).contentHashCode()
            else -> imageAsBase64
        }
    }

    /**
     * Computed on each call, but it reads only lazy properties, so the clipboard data is fetched
     * once. All UNKNOWN contents compare as equal.
     */
    private val value: String
        get() = when (detectType) {
            ClipboardContentType.TEXT -> text ?: ""
            ClipboardContentType.FILE -> fileListAsJson
            ClipboardContentType.IMAGE -> imageDigest
            ClipboardContentType.UNKNOWN -> ""
        }

    private fun getData(flavor: DataFlavor): Any? = try {
        transferable.getTransferData(flavor)
    } catch (e: Exception) {
        null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClipboardContent) return false
        return detectType == other.detectType && value == other.value
    }

    /**
     * Built from the same type and value as equals, so equal contents always hash alike.
     */
    override fun hashCode(): Int = 31 * detectType.hashCode() + value.hashCode()
}
