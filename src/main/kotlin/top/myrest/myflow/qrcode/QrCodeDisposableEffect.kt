/*
 * Listens on the event bus while the QR code page is shown, and stops listening when the effect is
 * disposed. Events whose pin differs from this page's pin are skipped. A file to save receives a
 * QR code of the current text, size by size pixels. A file or image to decode has its text set as
 * the action text and, if non-empty, inserted at the front of the history, newest first. One event
 * can carry several of these, and they run in that order.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.hutool.core.img.ImgUtil
import cn.hutool.extra.qrcode.QrCodeUtil
import java.util.Date
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.EventBus

/**
 * 二维码功能页的生命周期监听对象
 *
 * @property scope 当前任务的[scope][FuncPageScope]
 * @property decodeHistories 二维码解析结果列表
 * @property text 要生成二维码的文本
 * @property size 二维码要生成的尺寸
 * @constructor 生成一个二维码功能页的生命周期监听对象
 */
internal class QrCodeDisposableEffect(
    private val scope: FuncPageScope,
    private val decodeHistories: SnapshotStateList<Pair<Date, String>>,
    private val text: MutableState<String>,
    private val size: MutableState<Float>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        val listener = EventBus.addListener(QrcodeLocalEvent::class.java) { _, e ->
            if (e.pin != scope.pin)
                return@addListener
            e.fileToSave?.let {
                if (it.name.isImage() && this.text.value.isNotEmpty()) {
                    // toInt truncates, so a size of 300.7 writes a 300 by 300 image; nothing is
                    // written for a non-image name or an empty text.
                    ImgUtil.write(
                        QrCodeUtil.generate(this.text.value, this.size.value.toInt(), this.size.value.toInt()), it
                    )
                    Composes.actionWindowProvider?.state?.showNotify()
                }
            }
            e.fileToDecode?.let {
                if (it.name.isImage()) {
                    QrCodeUtil.decode(it).let { txt ->
                        setActionText(scope.pin, txt)
                        if (!txt.isNullOrEmpty())
                            decodeHistories.add(0, Date() to txt)
                    }
                } else {
                    // A non-image file is not decoded; its absolute path becomes the action text
                    // instead.
                    setActionText(scope.pin, it.absolutePath)
                }
            }
            e.imageToDecode?.let {
                QrCodeUtil.decode(it).let { txt ->
                    setActionText(scope.pin, txt)
                    if (!txt.isNullOrEmpty())
                        decodeHistories.add(0, Date() to txt)
                }
            }
        }
        return disposableEffect.onDispose {
            listener.unlisten()
        }
    }
}
