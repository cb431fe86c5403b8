/*
 * Backs the action window's pin and notify calls with a Compose pinned flag, which isPinned reads
 * and the other calls write.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import top.myrest.myflow.component.ActionWindowState
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.util.Platforms

class FuncIconAreaWindowState(private val pinned: MutableState<Boolean>) : ActionWindowState {
    override fun isPinned(): Boolean {
        return pinned.value
    }

    override fun showNotify(state: NotifyState) {
        Platforms.playNotify(state)
        for (notifyStat in notifyStats) {
            notifyStat(state)
        }
    }

    override fun restorePinState() {
        // 恢复保存的锁定状态
        pinned.value = globalPinState.get()
    }

    override fun pinWindow(pin: Boolean, keep: Boolean) {
        pinned.value = pin
        // Without keep the change is temporary, because restorePinState later resets the flag from
        // globalPinState.
        if (keep) {
            globalPinState.set(pin)
        }
    }
}
