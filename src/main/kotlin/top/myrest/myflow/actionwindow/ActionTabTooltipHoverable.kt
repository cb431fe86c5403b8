package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.MyHoverable

internal object ActionTabTooltipHoverable {
    /**
     * Same 3dp-cornered MyHoverable wrapper, but also passes the tooltip text through.
     */
    val hoverableWithTooltip: @Composable (String, @Composable BoxScope.() -> Unit) -> Unit = { tooltip, content -> MyHoverable(tooltip, cornerRadius = 3.dp) { content() } }
}
