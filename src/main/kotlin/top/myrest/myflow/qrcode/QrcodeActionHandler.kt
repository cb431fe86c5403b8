/*
 * Turns typed text into a QR code result, and lets a hot event start a screen capture that decodes
 * a QR code instead. queryArgAction joins the arguments into one string. Empty input falls back to
 * the generic entry from getFuncResult. Any other input is rendered by QrCodeUtil into a 300x300
 * image, returned as one result with a copy callback and a callback that opens the function page
 * with that input. triggerOnHotEvent ignores which event fired and always delegates to
 * scanAndDecodeQrcode.
 */
package top.myrest.myflow.qrcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.QrCode

import cn.hutool.extra.qrcode.QrCodeUtil

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.util.singleList

class QrcodeActionHandler : ActionRequireArgHandler() {

    override val argRequireMode = ActionArgMode.NOTHING to ActionArgType.STRING.singleList()
    /**
     * A getter rather than a stored value, so each read builds a new one-element list.
     */
    override val funcPageResults: List<ActionKeywordFuncPageContentResult>
        get() = listOf(getQrcodeFuncPageResult())

    override val isSupportHotEventTrigger: Boolean = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        scanAndDecodeQrcode()
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // Arguments are joined with single spaces, so args "hello" and "world" encode the text
        // "hello world".
        val input = param.argsToString(" ")

        // Input that is only an empty string after joining shows the function entry instead of
        // generating an image for nothing.
        return if (input.isEmpty()) listOf(getFuncResult())
        else {
            // The same image object serves as both logo and result.
            val qrCodeImg = QrCodeUtil.generate(input, 300, 300)

            listOf(
                ActionResult(
                    "qrcode",
                    title = listOf(getHighlight("QR Code")),
                    logo = qrCodeImg,
                    subtitle = AppInfo.currLanguageBundle.shared.copyResult,
                    result = qrCodeImg,
                    score = 100,
                    callbacks = listOf(
                        ActionResultCallback(
                            Icons.Outlined.ContentCopy,
                            AppInfo.currLanguageBundle.shared.copy,
                            actionMethod = ActionMethod.COPY_RESULT
                        ),
                        ActionResultCallback(
                            Icons.Outlined.QrCode,
                            AppInfo.currLanguageBundle.shared.moreSettings,
                            getQrcodeFuncPageResult(input),
                            actionMethod = ActionMethod.GOTO_FUNC_PAGE,
                            sortOrder = SortOrder.LAST
                        )
                    )
                )
            )
        }
    }
}
