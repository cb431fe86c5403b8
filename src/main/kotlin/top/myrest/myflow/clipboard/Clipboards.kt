/*
 * Reads and writes the system clipboard as text, images or file lists through AWT DataFlavors.
 * Every read and write catches its exceptions, logs a warning and returns null or does nothing. An
 * unavailable or busy clipboard therefore never reaches callers. Writes wrap images and file lists
 * in small one-flavor Transferables.
 */
package top.myrest.myflow.clipboard

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import org.slf4j.LoggerFactory

object Clipboards {

    private val log = LoggerFactory.getLogger(Clipboards::class.java)

    /**
     * A getter, so the system clipboard is looked up again on every use.
     */
    private val clipboard: Clipboard
        get() = Toolkit.getDefaultToolkit().systemClipboard

    /**
     * AWT throws IllegalStateException here when the clipboard is unavailable; that case becomes
     * null.
     */
    fun getTransferContent(): Transferable? = try {
        clipboard.getContents(null)
    } catch (e: Exception) {
        log.warn("read clipboard failed: {}", e.message)
        null
    }

    /**
     * Null when the clipboard is empty, unreadable or holds no string flavor.
     */
    fun getText(): String? = getData(DataFlavor.stringFlavor) as? String

    fun setText(text: String) = setContent(StringSelection(text))

    fun getImage(): Image? = getData(DataFlavor.imageFlavor) as? Image

    fun setImage(image: Image) = setContent(ImageSelection(image))

    /**
     * Null when no file list is present; non-File elements are dropped.
     */
    fun getFileList(): List<File>? = (getData(DataFlavor.javaFileListFlavor) as? List<*>)?.filterIsInstance<File>()

    fun setFileList(files: List<File>) = setContent(FileListSelection(files))

    /**
     * Checks the flavor before reading, so a missing flavor gives null without an
     * UnsupportedFlavorException.
     */
    private fun getData(flavor: DataFlavor): Any? {
        val content = getTransferContent() ?: return null
        return try {
            if (content.isDataFlavorSupported(flavor)) content.getTransferData(flavor) else null
        } catch (e: Exception) {
            log.warn("read clipboard failed: {}", e.message)
            null
        }
    }

    /**
     * The owner is null, so this code is never told when another program replaces the content.
     */
    private fun setContent(content: Transferable) {
        try {
            clipboard.setContents(content, null)
        } catch (e: Exception) {
            log.warn("write clipboard failed: {}", e.message)
        }
    }

    /**
     * Offers only imageFlavor, so text or file readers see nothing from an image copy.
     */
    private class ImageSelection(private val image: Image) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = DataFlavor.imageFlavor.equals(flavor)
        override fun getTransferData(flavor: DataFlavor): Any = image
    }

    /**
     * Offers only javaFileListFlavor and hands out the list it was built with.
     */
    private class FileListSelection(private val files: List<File>) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = DataFlavor.javaFileListFlavor.equals(flavor)
        override fun getTransferData(flavor: DataFlavor): Any = files
    }
}
