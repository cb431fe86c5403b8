package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.CombinedEventListener
import top.myrest.myflow.event.EventExtraDetail

class MouseEnterListener(
    private val updateIdx: (newIdx: Int) -> Unit,
    private val savedPin: MutableState<ActionKeywordPin?>
) : CombinedEventListener {
    override fun onEvent(detail: EventExtraDetail, events: List<Pair<AppEvent, EventExtraDetail>>) {
        for ((evt, _) in events) {
            // Only events carrying this window's saved pin move the highlight. Pointer move and
            // pointer enter both update the index the same way.
            if (evt is LocalActionResultMouseMoveEvent && evt.pin == savedPin.value) {
                updateIdx(evt.idx)
            }
            if (evt is LocalActionResultMouseEnterEvent && evt.pin == savedPin.value) {
                updateIdx(evt.idx)
            }
        }
    }
}
