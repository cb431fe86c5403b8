/*
 * Private toolbar that shows a scan button only for pins whose cacheInfo is non-empty. Each
 * captured image is emitted as a new QrcodeLocalEvent for that pin, with both file fields null. It
 * never reads earlier events and never changes span.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.Composable

import com.fasterxml.jackson.annotation.JsonIgnore

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.event.EventBus

/**
 * 二维码工具栏
 */
private class QrcodeToolbar : ActionKeywordToolbar {

    @JsonIgnore
    override val toolbar: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = {
            actionKeywordPin, _ ->

        if (!actionKeywordPin.cacheInfo.isNullOrEmpty()) {
            ScanAndQrcodeToolButton(scanActionToolbar = false) { image ->
                EventBus.emit(
                    QrcodeLocalEvent(
                        pin = actionKeywordPin,
                        fileToSave = null,
                        fileToDecode = null,
                        imageToDecode = image
                    )
                )
            }
        }
    }
}
