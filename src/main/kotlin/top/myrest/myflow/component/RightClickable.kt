/*
 * Modifier that watches pointer events in the main pass and consumes every change of a
 * secondary-button press. Other buttons and other event types pass through untouched.
 */
package top.myrest.myflow.component

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Keeps right clicks on this element from reaching the elements and window behind it.
 */
fun Modifier.rightClickable(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        // The loop lasts as long as the element does, because pointerInput(Unit) has a key that
        // never changes and so never restarts it.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                event.changes.forEach { it.consume() }
            }
        }
    }
}
