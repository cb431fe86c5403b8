/*
 * Checks ClipboardContent built from AWT Transferables: its text, file-list and image accessors,
 * and its equality. The assertions show that equality follows the content type and data rather
 * than the Transferable instance.
 */
package top.myrest.myflow.clipboard

import cn.hutool.core.img.ImgUtil
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import top.myrest.myflow.enumeration.ClipboardContentType

class ClipboardContentTest {

    /**
     * A Transferable that offers one flavor and returns the same data whatever flavor is asked
     * for. This is enough to feed file lists and images to ClipboardContent.
     */
    private class Single(private val flavor: DataFlavor, private val data: Any) : Transferable {
        override fun getTransferDataFlavors() = arrayOf(flavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == this.flavor
        override fun getTransferData(flavor: DataFlavor) = data
    }

    @Test
    fun `contents compare by type and data`() {
        val text = ClipboardContent(StringSelection("abc"), ClipboardContentType.TEXT)
        assertEquals("abc", text.text)
        assertEquals(text, ClipboardContent(StringSelection("abc"), ClipboardContentType.TEXT))
        assertNotEquals(text, ClipboardContent(StringSelection("abd"), ClipboardContentType.TEXT))
    }

    @Test
    fun `files become a json array of paths and images base64`() {
        val file = File("/tmp/a b.txt")
        val files = ClipboardContent(Single(DataFlavor.javaFileListFlavor, listOf(file)), ClipboardContentType.FILE)
        // The file list becomes a JSON array of absolute paths, here with one element.
        assertEquals("[\"${file.absolutePath}\"]", files.fileListAsJson)

        val image = BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB).apply { setRGB(1, 1, 0xFF00FF00.toInt()) }
        val content = ClipboardContent(Single(DataFlavor.imageFlavor, image), ClipboardContentType.IMAGE)
        // The base64 string is decoded back into an image to check that the pixel set at 1,1
        // survived the round trip.
        val back = ImgUtil.toBufferedImage(ImgUtil.toImage(content.imageAsBase64))
        assertEquals(0xFF00FF00.toInt(), back.getRGB(1, 1))
        // Two contents made from the same image data compare equal.
        assertEquals(content, ClipboardContent(Single(DataFlavor.imageFlavor, image), ClipboardContentType.IMAGE))
    }
}
