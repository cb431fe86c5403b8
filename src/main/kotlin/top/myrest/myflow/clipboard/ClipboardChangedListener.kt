/*
 * Turns each clipboard change into a stored ClipboardDoc, with text in the text field and a file
 * list as JSON or an image as Base64 in the value. ClipboardRepo is registered with MyDb when this
 * object is first initialized.
 */
package top.myrest.myflow.clipboard

import cn.hutool.crypto.SecureUtil
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.event.ClipboardChangedEvent
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.EventListener
import top.myrest.myflow.util.javaClassName
import top.myrest.myflow.util.toEpochMilli

object ClipboardChangedListener : EventListener<ClipboardChangedEvent> {
    init {
        MyDb.repos[ClipboardRepo.javaClassName] = ClipboardRepo
    }

    override fun onEvent(detail: EventExtraDetail, event: ClipboardChangedEvent) {
        val content = event.content
        val type = content.detectType
        val text = if (type.isText()) content.text ?: "" else ""
        val image = if (type.isFile()) content.fileListAsJson
        else if (type.isImage()) content.imageAsBase64 else ""
        // Content with neither text nor file or image data is not stored.
        if (text.isBlank() && image.isBlank()) return
        val id = SecureUtil.md5("${type.name}$text$image")
        // Skips a copy identical to the last entry saved or synced, because ClipboardRepo updates
        // preId on both paths.
        if (id == ClipboardRepo.preId.get()) return
        val doc = ClipboardDoc(id, detail.time.toEpochMilli(), type, text, image)
        ClipboardRepo.saveDoc(doc)
    }
}
