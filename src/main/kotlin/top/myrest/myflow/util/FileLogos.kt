/*
 * Maps a file to a bundled logo resource path by testing in turn whether it is a directory, an
 * image or a text file, the last two by extension.
 */
package top.myrest.myflow.util

import cn.hutool.core.io.FileUtil
import java.io.File

/**
 * Logos for files by kind, and the extensions of each kind.
 */
object FileLogos {

    /**
     * Public so other code can test image extensions; entries are lower case to match the
     * lowercased extension looked up.
     */
    val img = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg", "ico", "icns", "tif", "tiff", "heic")

    private val text = setOf(
        "txt", "md", "markdown", "log", "csv", "tsv", "json", "xml", "yml", "yaml", "toml", "ini", "conf", "cfg",
        "properties", "html", "htm", "css", "js", "ts", "kt", "kts", "java", "py", "sh", "bat", "cmd", "ps1",
        "c", "h", "cpp", "hpp", "cs", "go", "rs", "rb", "php", "sql", "gradle", "vue", "jsx", "tsx", "swift",
    )

    /**
     * Whether the file is plain text by its extension; [ext] defaults to the file's own.
     */
    fun isText(file: File, ext: String = FileUtil.extName(file) ?: ""): Boolean {
        // Lowercasing makes "MD" and "md" match the same entry.
        return text.contains(ext.lowercase())
    }

    /**
     * The logo resource for the file's kind.
     */
    fun getLogo(file: File): String {
        val ext = (FileUtil.extName(file) ?: "").lowercase()
        return when {
            // Directories are tested first, so a folder named photos.png still gets the folder
            // logo.
            file.isDirectory -> "logos/file/folder/folder.png"
            img.contains(ext) -> "logos/file/image.png"
            isText(file, ext) -> "logos/file/text.png"
            else -> "logos/file/file.png"
        }
    }
}
