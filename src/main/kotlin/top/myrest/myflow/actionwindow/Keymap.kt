package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Actions bound to keys.
 */
internal class Keymap(val bindings: Map<Key, () -> Unit>)

internal object KeyboardDefaults {

    /**
     * Leaves the input and the page.
     */
    val ResetFocus: Key = Key.Escape
}

/**
 * Lays [content] out in a row and runs the action of [keymap] bound to a pressed key. With
 * [invokeConsumed] a key that ran an action goes no further.
 */
@Composable
internal fun KeymapWrapper(keymap: Keymap, invokeConsumed: Boolean = false, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
            val action = if (event.type == KeyEventType.KeyDown) keymap.bindings[event.key] else null
            action?.invoke()
            action != null && invokeConsumed
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}
