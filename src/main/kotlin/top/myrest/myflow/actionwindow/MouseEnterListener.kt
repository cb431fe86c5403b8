/*
 * Turns mouse move and enter events from result rows into index updates, acting only on events
 * whose pinId matches the pin saved at the time.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.CombinedEventListener

class MouseEnterListener(
    private val updateIdx: (newIdx: Int) -> Unit,
    private val savedPin: MutableState<ActionKeywordPin?>
) : CombinedEventListener {
    override fun onEvents(events: Collection<Any>) {
        for (evt in events) {
            // With no saved pin, savedPin.value?.pinId is null, so only an event whose own pinId
            // is null could match.
            if (evt is LocalActionResultMouseMoveEvent && evt.pinId == savedPin.value?.pinId) {
                updateIdx(evt.idx)
            }
            if (evt is LocalActionResultMouseEnterEvent && evt.pinId == savedPin.value?.pinId) {
                updateIdx(evt.idx)
            }
        }
    }
}
