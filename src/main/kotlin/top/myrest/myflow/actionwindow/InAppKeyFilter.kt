/*
 * Accepts a released-key event only when it happened in the app and the action window's
 * isShowedAtMomentAgo check is false.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.AppInfo
import top.myrest.myflow.event.NativeKeyReleasedEvent

internal object InAppKeyFilter : (NativeKeyReleasedEvent) -> Boolean {
    override fun invoke(event: NativeKeyReleasedEvent): Boolean {
        return event.inApp && !AppInfo.actionWindow.isShowedAtMomentAgo()
    }
}
