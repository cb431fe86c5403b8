/*
 * Hooks the app into macOS foreground events by reflecting on the platform Application object, so
 * the action window hides once the app loses the foreground. registerMacosHooks fetches that
 * object through its static getApplication, then registers a listener whose background callback
 * checks pin state and the process's visible windows before hiding anything.
 */
package top.myrest.myflow.hook

import cn.hutool.core.util.ReflectUtil
import cn.hutool.system.oshi.OshiUtil
import java.awt.desktop.AppForegroundEvent
import java.awt.desktop.AppForegroundListener
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowHideWay

internal fun registerMacosHooks() {
    // Class.forName throws when this class is absent from the runtime, and nothing here catches
    // it.
    val appClass = Class.forName("com.apple.eawt.Application")
    val getApplication = ReflectUtil.getMethodByName(appClass, "getApplication")
    val app = ReflectUtil.invokeStatic<Any>(getApplication)

    ReflectUtil.invoke<Unit>(
        app,
        "addAppEventListener",
        object : AppForegroundListener {
            override fun appRaisedToForeground(e: AppForegroundEvent) {}

            override fun appMovedToBackground(e: AppForegroundEvent) {
                // A pinned action window stays open whatever happens to focus.
                if (Composes.actionWindowProvider?.state?.isPinned() == true) {
                    return
                }
                // 需要检查一下窗口是否属于当前程序
                var currWindowExist = false
                // Passing true limits the scan to visible windows; the flag ends true if any one
                // of them belongs to this process.
                for (win in OshiUtil.getOs().getDesktopWindows(true)) {
                    if (win.owningProcessId == AppInfo.currPid) {
                        currWindowExist = true
                    }
                }
                if (!currWindowExist && AppInfo.actionWindow.isVisible) {
                    AppInfo.actionWindow.hideWindow(ActionWindowHideWay.LOST_FOCUS)
                }
            }
        }
    )
}
