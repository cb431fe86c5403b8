/*
 * Toolbar for pins with non-empty cacheInfo. It reads the latest cached QrcodeLocalEvent for the
 * pin's keyword. When that event's pin has the same action id, it shows a scan button that
 * re-emits the event with the new image and its earlier files.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.event.EventBus

/**
 * 解析二维码Scanner工具栏
 */
class QrcodeDecodeScannerToolbar : ActionKeywordToolbar {

    override fun isSupportMainScene(): Boolean = true

    override val toolbar: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = {
            actionKeywordPin, _ ->

        if (!actionKeywordPin.cacheInfo.isNullOrEmpty()) {
            // The tag joins category and action ids with an underscore, so "cat" and "act" give
            // "cat_act".
            val localEvent by EventBus.getEvent<QrcodeLocalEvent>(
                tag = actionKeywordPin.actionKeyword.categoryId + "_" + actionKeywordPin.actionKeyword.actionId,
                loadFromCache = true
            )

            localEvent?.apply {
                // Only action ids are compared, so a pin from another category with the same
                // action id also matches.
                if (pin.actionKeyword.actionId == actionKeywordPin.actionKeyword.actionId) {
                    // The span change and the new event act on the stored event's pin, not on
                    // actionKeywordPin.
                    ScanAndQrcodeToolButton(scanActionToolbar = false) { image ->
                        pin.span--

                        EventBus.emit(
                            QrcodeLocalEvent(
                                pin = pin,
                                fileToSave = fileToSave,
                                fileToDecode = fileToDecode,
                                imageToDecode = image
                            )
                        )
                    }
                }
            }
        }
    }
}
