/*
 * Builds a single-line Compose text field for a toolbar. Its text lives in remembered local state
 * and changes only when a caller predicate accepts them. Key events pass through onPreviewKeyEvent
 * before the field sees them, so Enter can be caught for submitting. A decoration box lays out the
 * placeholder, the editable text and an optional trailing icon in one row.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Single-line text field filling its container: starts with defaultText, keeps a change only when
 * changeConsumer accepts it (returns true), and calls submit on Enter.
 */
@Composable
fun ToolbarTextField(
    trailingIcon: (@Composable () -> Unit)?,
    placeholderText: String,
    defaultText: String,
    changeConsumer: (String) -> Boolean,
    submit: () -> Unit,
) {
    // Remembered without keys, so a later change of defaultText does not reset the field after its
    // first composition.
    var text by remember { mutableStateOf(defaultText) }
    val fontSize = MaterialTheme.typography.h6.fontSize
    BasicTextField(
        value = text,
        onValueChange = {
            if (changeConsumer(it)) {
                // A rejected change is dropped: text keeps its old value and the field shows no
                // edit.
                text = it
            }
        },
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent {
            // Only the key-down of Enter is consumed, and returning true keeps the event from the
            // field itself. Key-up and every other key return false and pass on to the field.
            if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
                submit()
                true
            } else {
                false
            }
        },
        singleLine = true,
        textStyle = TextStyle(color = MaterialTheme.colors.onPrimary, fontSize = fontSize),
        cursorBrush = SolidColor(MaterialTheme.colors.onPrimary),
        decorationBox = { innerTextField ->
            Row(Modifier.fillMaxSize().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the same Box as the inner field, under it, and
                    // only while text is empty.
                    if (text.isEmpty()) {
                        Text(placeholderText, color = MaterialTheme.colors.onPrimary.copy(alpha = 0.4f), fontSize = fontSize, maxLines = 1)
                    }
                    innerTextField()
                }
                // Sits after the weighted Box, so the icon takes only its own width and the text
                // area fills the rest.
                trailingIcon?.invoke()
            }
        },
    )
}
