package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus

/**
 * Pointer moves and enters over row [idx] select it, unless the callback menu is open.
 */
class OnMouseEvent(
    private val pin: ActionKeywordPin,
    private val idx: Int,
    private val contextMenuVisible: MutableState<Boolean>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        if (!contextMenuVisible.value) {
            EventBus.post(LocalActionResultMouseMoveEvent(pin.pinId, idx))
        }
    }
}

/**
 * Releasing the primary button on a row selects and runs its result; releasing the secondary
 * button opens its callback menu when it has more than one callback.
 */
class ResultRelease(
    private val item: ActionResult,
    private val pin: ActionKeywordPin,
    private val contextMenuVisible: MutableState<Boolean>,
    private val results: MutableState<List<ActionResult>>,
    private val selectedIndex: MutableState<Int>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        if (contextMenuVisible.value) {
            return
        }
        val idx = results.value.indexOf(item)
        if (idx < 0) {
            return
        }
        selectedIndex.value = idx
        when (event.button) {
            PointerButton.Secondary -> if (item.callbacks.size > 1) contextMenuVisible.value = true
            PointerButton.Primary -> EventBus.emit(ActionResultShouldExecuteEvent(pin, item))
            else -> {}
        }
    }
}
