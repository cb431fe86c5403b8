package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.type
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.event.ActionKeywordUnpinEvent
import top.myrest.myflow.event.EventBus

/**
 * Shows the viewer of the pin that becomes active in the action window.
 */
internal class ResultViewerDisplayToggle(
    private val pinState: MutableState<ActionKeywordPin>,
) : (ActionKeywordPin) -> Unit {
    override fun invoke(pin: ActionKeywordPin) {
        pinState.value = pin
    }
}

/**
 * Esc on an empty field hides the action window unless it is pinned.
 */
internal fun actionWindowKeyEventHandler(event: KeyEvent): Boolean {
    if (event.type != KeyEventType.KeyUp || event.key != Key.Escape) {
        return false
    }
    if (actionTextCache[actionKeywordPin.pinId].isNullOrEmpty() && state?.isPinned() != true) {
        AppInfo.actionWindow.hideWindow(ActionWindowHideWay.HOT_EVENT)
        return true
    }
    return false
}

/**
 * Makes the tab of [pin] the active one.
 */
internal fun switchKeyword(pin: ActionKeywordPin) {
    if (actionKeywordPin != pin) {
        actionKeywordPin = pin
    }
}

/**
 * Closes the tab of [pin].
 */
internal fun unpinKeyword(pin: ActionKeywordPin) {
    Composes.actionWindowProvider?.pinActionKeyword(pin.unpin())
}

/**
 * Drops what the window keeps for an unpinned keyword; the main tab becomes active if it was the
 * active one.
 */
internal fun onKeywordUnpinned(pin: ActionKeywordPin) {
    if (actionKeywordPin == pin) {
        actionKeywordPin = Composes.mainPin
    }
    removeCache(pin.pinId)
    EventBus.emit(ActionKeywordUnpinEvent(pin))
}

/**
 * Moves the keyword of the tab into a window of its own.
 */
internal fun runInSeparateWindow(pin: ActionKeywordPin) {
    RunSeparateActionHandler.runInSeparate(pin)
}
