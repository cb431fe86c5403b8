/*
 * Lays out caller content followed by a close control whose look depends on whether the pointer is
 * over the row. A remembered interaction source, attached to the whole row by hoverable, supplies
 * the hovered state. SettingClosableRowContent builds the control from the icon size and onClose,
 * and is then invoked in the box's scope with that state, so hovering anywhere on the row counts.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row of a settings list ending in a close icon (closeIconSize dp) that calls onClose.
 */
@Composable
fun SettingClosableRow(modifier: Modifier, closeIconSize: Int, content: @Composable RowScope.() -> Unit, onClose: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Row(modifier.hoverable(interactionSource), verticalAlignment = Alignment.CenterVertically) {
        content()
        Box(Modifier.padding(start = 6.dp), contentAlignment = Alignment.Center) {
            SettingClosableRowContent(closeIconSize, onClose)(this, hovered)
        }
    }
}
