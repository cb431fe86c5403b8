/*
 * Keeps the result list and a native key listener in step with each new result list for the
 * current keyword pin. updateList sizes the viewer, resets the selection, context-menu and
 * context-index state, and swaps the single key-release listener. That listener turns Alt, Enter,
 * Tab, Up and Down into a context-menu toggle, execution and suggestion events, or moves with
 * wrap-around. After moving, it scrolls the LazyListState so the selected row stays inside the
 * viewer.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.ShouldSuggestKeywordEvent

@Suppress("CascadeIf")
class ResultListUpdater(
    private val updateHeight: (Int) -> Unit,
    private val savedPinDelegate: MutableState<ActionKeywordPin>,
    private val shouldScrollDelegate: MutableState<Boolean>,
    private val contextMenuVisibleDelegate: MutableState<Boolean>,
    private val selectedIndexDelegate: MutableState<Int>,
    private val contextIdxDelegate: MutableState<Int>,
    private val resultsDelegate: MutableState<List<ActionResult>>,
    private val keyAvailable: (NativeKeyReleasedEvent) -> Boolean,
    private val currIdx: () -> Int,
    private val state: LazyListState,
    private val thisScope: CoroutineScope,
    private val density: Float,
) : ResultListApi {
    override fun updateList(pin: ActionKeywordPin, list: List<ActionResult>) {
        // Key tracking restarts with every list, so keys pressed before this update cannot trigger
        // the new listener.
        pressedKeys.clear()
        // Results for a pin other than the saved one are stale and are dropped without touching
        // any state.
        if (pin != savedPinDelegate.value) {
            return
        }
        // The total height is capped at resultViewerMaxHeight, and scrolling is turned on only
        // when the cap is reached; an empty list leaves the scroll flag as it was.
        var height = list.iterator().sumHeight()
        if (list.isNotEmpty()) {
            if (height >= resultViewerMaxHeight) {
                height = resultViewerMaxHeight
                shouldScrollDelegate.value = true
            } else {
                shouldScrollDelegate.value = false
            }
        }
        // The window height changes only on scenes for which isNotFuncPage is true.
        if (savedPinDelegate.value.scene.isNotFuncPage()) {
            updateHeight(getInitHeight() + height)
        }
        contextMenuVisibleDelegate.value = false
        selectedIndexDelegate.value = 0
        contextIdxDelegate.value = 0
        resultsDelegate.value = list
        // Only one listener is live at a time; the old one is removed before a new one is added,
        // so old results are never acted on.
        keyReleasedListener.get()?.unlisten()
        keyReleasedListener.set(null)
        if (list.isEmpty()) {
            return
        }
        val listener = EventBus.addListener(NativeKeyReleasedEvent::class.java, 1) { _, e ->
            val removedKey = pressedKeys.remove(e.keyCode)
            // Acts only when the released key was tracked and no tracked key is still held, so one
            // chord fires once, on its last release.
            if (resultsDelegate.value.isEmpty() || !removedKey || pressedKeys.isNotEmpty()) {
                return@addListener
            }
            // Ignores key releases while another keyword pin is active in the action window.
            if (Composes.actionWindowProvider?.getActiveKeywordPin(false) != savedPinDelegate.value) {
                return@addListener
            }
            if (!keyAvailable(e)) {
                return@addListener
            }
            // Safe to index here because the check above ensures the list is not empty.
            val currResult = resultsDelegate.value[selectedIndexDelegate.value]
            // Alt closes an open context menu, or opens one only if the result has more than one
            // callback.
            if (KeyCode.VC_ALT.eq(e.keyCode) && resultsDelegate.value.isNotEmpty()) {
                if (contextMenuVisibleDelegate.value) {
                    contextMenuVisibleDelegate.value = false
                } else if (currResult.callbacks.size > 1) {
                    contextMenuVisibleDelegate.value = true
                }
                return@addListener
            }
            if (e.isModifierPressed()) {
                return@addListener
            }
            if (KeyCode.VC_ENTER.eq(e.keyCode)) {
                // With the menu open, the chosen context index is passed; otherwise the event is
                // built without it.
                if (contextMenuVisibleDelegate.value) {
                    val event = ActionResultShouldExecuteEvent(
                        savedPinDelegate.value,
                        currResult,
                        contextIdxDelegate.value,
                    )
                    EventBus.emit(event)
                    contextMenuVisibleDelegate.value = false
                } else if (resultsDelegate.value.isNotEmpty()) {
                    val event = ActionResultShouldExecuteEvent(
                        savedPinDelegate.value,
                        currResult,
                    )
                    EventBus.emit(event)
                }
                return@addListener
            }
            if (KeyCode.VC_TAB.eq(e.keyCode) && resultsDelegate.value.isNotEmpty()
                && !contextMenuVisibleDelegate.value
            ) {
                val event = ShouldSuggestKeywordEvent(savedPinDelegate.value, currResult)
                EventBus.emit(event)
                return@addListener
            }
            val step = when (e.keyCode) {
                KeyCode.VC_UP.keyCode -> -1
                KeyCode.VC_DOWN.keyCode -> 1
                else -> return@addListener
            }
            // Up and Down move through the context-menu entries while the menu is open, and
            // through the results otherwise.
            val resultSize = if (contextMenuVisibleDelegate.value) {
                currResult.callbacks.size
            } else {
                resultsDelegate.value.size
            }
            val currIdx = currIdx()
            var newIdx: Int = currIdx + step
            // Wraps around at the ends: with size 3, index 0 plus -1 gives 2, and index 2 plus 1
            // gives 0.
            newIdx = if (newIdx < 0) {
                resultSize - 1
            } else if (newIdx >= resultSize) {
                0
            } else {
                newIdx
            }
            if (contextMenuVisibleDelegate.value) {
                contextIdxDelegate.value = newIdx
                return@addListener
            } else if (resultsDelegate.value.size < 2) {
                // if there are less than 2 results, no need to change selected index
                return@addListener
            }
            selectedIndexDelegate.value = newIdx
            val firstIdx = state.firstVisibleItemIndex
            if (newIdx < firstIdx) {
                // scroll up
                thisScope.launch {
                    state.animateScrollToItem(newIdx)
                }
            }
            // Adds up the heights from the first visible row through the new one; with first 2 and
            // new 5 that is four rows. Any excess over the viewer height, times density, is
            // scrolled down.
            if (newIdx > firstIdx) {
                val displayResults = resultsDelegate.value.stream()
                    .skip(firstIdx.toLong())
                    .limit(newIdx - firstIdx.toLong() + 1).iterator()
                val displayHeight = displayResults.sumHeight()
                if (displayHeight > resultViewerMaxHeight) {
                    // scroll down
                    thisScope.launch {
                        state.scrollBy((displayHeight - resultViewerMaxHeight) * density)
                    }
                }
            }
        }
        keyReleasedListener.set(listener)
    }
}
