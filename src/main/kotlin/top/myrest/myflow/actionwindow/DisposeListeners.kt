/*
 * Unregisters the listeners that the action result window set up, once Compose disposes the effect
 * that returned this object. Three listeners are held directly: the pin-change and key-press
 * listeners, and one combined mouse listener. The fourth, the released-key listener, is read from
 * the shared holder that ResultListUpdater replaces on each list update.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.runtime.DisposableEffectResult
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.CombinedEventListener
import top.myrest.myflow.event.CombinedEvents
import top.myrest.myflow.event.NativeMouseMovedEvent
import top.myrest.myflow.event.NativeMouseWheelEvent

class DisposeListeners(
    val pinChangedListener: BaseEventListener<*>,
    val keyPressedListener: BaseEventListener<*>,
    val mouseEnterListener: CombinedEventListener,
) : DisposableEffectResult {
    /**
     * The released-key listener is read from the shared holder because each list update replaces
     * it. The same mouseEnterListener is removed from both event combinations.
     */
    override fun dispose() {
        pinChangedListener.unlisten()
        keyPressedListener.unlisten()
        // The holder is null after an update with an empty list, and the safe call then does
        // nothing.
        keyReleasedListener.get()?.unlisten()
        CombinedEvents.removeCombinedListener(
            setOf(
                LocalActionResultMouseMoveEvent::class.java,
                NativeMouseMovedEvent::class.java
            ),
            mouseEnterListener
        )
        CombinedEvents.removeCombinedListener(
            setOf(
                LocalActionResultMouseEnterEvent::class.java,
                NativeMouseWheelEvent::class.java,
            ),
            mouseEnterListener
        )
    }
}
