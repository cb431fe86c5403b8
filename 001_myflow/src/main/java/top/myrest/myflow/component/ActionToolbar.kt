package top.myrest.myflow.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Holds the icon size and the wrappers a caller puts around each toolbar icon.
 */
data class ActionToolbar(
    val iconSize: Dp,
    val hoverable: @Composable (content: @Composable BoxScope.() -> Unit) -> Unit,
    val hoverableWithTooltip: @Composable (text: String, content: @Composable BoxScope.() -> Unit) -> Unit
)
