/*
 * Abstracts pinning of the action window, which decides whether outside presses hide it, together
 * with a notify indicator.
 */
package top.myrest.myflow.component

import top.myrest.myflow.enumeration.NotifyState

/**
 * Pin state and notify icon of the action window.
 */
interface ActionWindowState {

    fun isPinned(): Boolean

    /**
     * Pins or unpins the window. With [remember] the value also becomes the saved state that
     * [restorePinState] returns to.
     */
    fun pinWindow(pin: Boolean = true, remember: Boolean = false)

    fun restorePinState()

    fun showNotify(state: NotifyState = NotifyState.SUCCESS)
}
