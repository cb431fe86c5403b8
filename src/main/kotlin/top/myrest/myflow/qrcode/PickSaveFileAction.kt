/*
 * A click handler for the save button: it asks the user for files and emits a local QR code event
 * for the pin, carrying the first chosen file in the event's file slot.
 */
package top.myrest.myflow.qrcode

import java.io.File

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.EventBus

internal class PickSaveFileAction(private val pin: ActionKeywordPin) : () -> Unit {

    override fun invoke() {
        // 弹框选择文件，取第一个文件发送本地二维码解析事件
        val fileToSave: File? = AppInfo.actionWindow.showFileChooser(
            multiple = true
        ).firstOrNull()
        // Only the first chosen file is sent. If nothing is chosen, the event still fires with a
        // null file.
        EventBus.emit(QrcodeLocalEvent(pin, fileToSave, null, null))
    }
}
