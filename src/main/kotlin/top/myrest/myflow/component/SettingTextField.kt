/*
 * Debounced text box. Local text state shows every keystroke at once, while onValueChange runs
 * later in a coroutine launched for each edit, and each new edit cancels the one still pending.
 */
package top.myrest.myflow.component

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Single-line text box that keeps what is typed; onValueChange gets the text once no key has been
 * typed for delay milliseconds (at once when delay is 0).
 */
@Composable
fun SettingTextField(
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Int = 26,
    fontSize: TextUnit = MaterialTheme.typography.h6.fontSize,
    delay: Int = 0,
    textColor: Color = MaterialTheme.colors.onPrimary,
    onValueChange: (String) -> Unit,
) {
    // Keyed on value, so a new value from the caller replaces whatever was typed.
    var text by remember(value) { mutableStateOf(value) }
    val scope = rememberCoroutineScope()
    // A one-slot array keeps the pending job across recompositions without causing any.
    val pending = remember { arrayOfNulls<Job>(1) }
    SettingInputBox(text, placeholder, modifier, height, fontSize, textColor) { t ->
        text = t
        // The pending job is cancelled even when delay is 0, so an older delayed report can never
        // land after a newer one. With a delay of 300, typing a and then ab within 300 ms reports
        // only ab.
        pending[0]?.cancel()
        if (delay <= 0) {
            onValueChange(t)
        } else {
            pending[0] = scope.launch {
                kotlinx.coroutines.delay(delay.toLong())
                onValueChange(t)
            }
        }
    }
}
