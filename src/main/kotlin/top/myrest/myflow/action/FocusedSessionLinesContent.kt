/*
 * Renders a list of lines as one Compose Text block, the content of the single result that
 * updateLineResults builds. The text fills the width with 10dp padding, in the onPrimary colour at
 * h5 font size.
 */
package top.myrest.myflow.action

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class FocusedSessionLinesContent(
    private val lines: List<String>
) {

    /**
     * As an operator invoke, an instance is called like a composable function, as in
     * FocusedSessionLinesContent(lines)(it).
     */
    @Composable
    operator fun invoke(selected: Boolean) {
        // Lines share one Text, joined by newlines. Line height equals font size, so the lines sit
        // tight, and visible overflow keeps long text from being clipped.
        Text(
            lines.joinToString("\n"),
            Modifier.fillMaxWidth().padding(10.dp),
            MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h5.fontSize,
            textAlign = TextAlign.Left,
            lineHeight = MaterialTheme.typography.h5.fontSize,
            overflow = TextOverflow.Visible,
        )
    }
}
