/*
 * Lets the user pick a file and posts it on the event bus tagged with this page's pin, so
 * listeners can tell which page asked.
 */
package top.myrest.myflow.qrcode

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.EventBus

/**
 * 工具条任务发起文件选择窗口的监听对象
 *
 * @property scope 当前任务的[scope][FuncPageScope]
 * @constructor 创建一个工具条任务发起文件选择窗口的监听对象
 */
internal class PickFileAction(
    private val scope: FuncPageScope
) : () -> Unit {

    override fun invoke() {
        AppInfo.actionWindow.showFileChooser().let {
            // Only the first chosen file is sent; if nothing was chosen, firstOrNull gives null
            // and the event carries no file.
            EventBus.emit(QrcodeLocalEvent(scope.pin, null, it.firstOrNull(), null))
        }
    }

}
