package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.MyHoverable

internal object ActionTabHoverable {
    /**
     * Wraps any content in MyHoverable with 3dp rounded corners.
     */
    val hoverable: @Composable (@Composable BoxScope.() -> Unit) -> Unit = { content -> MyHoverable(cornerRadius = 3.dp) { content() } }
}
