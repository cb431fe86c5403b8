package top.myrest.myflow.actionwindow

import top.myrest.myflow.AppInfo
import top.myrest.myflow.event.NativeKeyReleasedEvent

internal object InAppKeyFilter : (NativeKeyReleasedEvent) -> Boolean {
    override fun invoke(it: NativeKeyReleasedEvent): Boolean {
        // Accepts only in-app releases, and none while isShowedAtMomentAgo() holds.
        return it.inApp && !AppInfo.actionWindow.isShowedAtMomentAgo()
    }
}
