/*
 * Pairs a result value with the function that saves it, and gives ready savers for UTF-8 strings
 * and for images.
 */
package top.myrest.myflow.action

import cn.hutool.core.io.FileUtil
import cn.hutool.core.img.ImgUtil
import java.awt.Image
import java.io.File

/**
 * A value with the function that writes it to a chosen file.
 */
open class ActionKeywordSaveAsFileResult<T>(
    override val result: T,
    val saveToFile: (T, File) -> Unit,
) : ActionKeywordResultWrapper<T>() {

    fun save(file: File) {
        saveToFile(result, file)
    }
}

fun saveStringToFile(value: String, file: File) {
    FileUtil.writeUtf8String(value, file)
}

/**
 * The image format is taken from the file extension, PNG when it has none.
 */
fun saveImageToFile(value: Image, file: File) {
    // The extension is used as the image type: "shot.jpg" is written with type "jpg", and "shot"
    // with no extension is written as PNG.
    val type = FileUtil.extName(file).ifBlank { ImgUtil.IMAGE_TYPE_PNG }
    FileUtil.mkParentDirs(file)
    // use closes the stream even when ImgUtil.write throws.
    file.outputStream().use { ImgUtil.write(value, type, it) }
}
