/*
 * Builds the default QR code entry result and runs the scan flow. scanAndDecodeQrcode emits a
 * screenshot request that hides the action window. Its callback pins or reopens the builtin QR
 * code function page, waits 200 ms and then emits a QrcodeLocalEvent that carries the pin and the
 * captured image, with both file fields null.
 */
package top.myrest.myflow.qrcode

import cn.hutool.core.thread.ThreadUtil

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

internal fun getFuncResult(): ActionResult {
    return ActionResult(
        "qrcode",
        title = listOf(getHighlight("QR Code")),
        logo = "logos/qrcode.png",
        pluginId = "top.myrest.myflow.builtin",
        score = 100,
        callbacks = singleCallback(actionMethod = ActionMethod.GOTO_FUNC_PAGE),
        result = getQrcodeFuncPageResult()
    )
}

/**
 * 扫描并解析二维码
 * 截图后弹出[QrcodeFuncPage]功能页
 */
internal fun scanAndDecodeQrcode() {
    EventBus.emit(
        ShouldCaptureScreenShotEvent(
            hideActionWindow = true
        ) {
            // A null capture ends the flow without emitting anything.
            if (it != null) {
                // Evaluates to null when no action window provider is set or none is pinned, and
                // then no event is emitted.
                val pin = Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getQrcodeFuncPageResult())
                if (pin != null) {
                    // 等待一段时间后发送
                    ThreadUtil.sleep(200)

                    EventBus.emit(
                        QrcodeLocalEvent(
                            pin = pin.pin,
                            fileToSave = null,
                            fileToDecode = null,
                            imageToDecode = it
                        )
                    )
                }
            }
        }
    )
}
