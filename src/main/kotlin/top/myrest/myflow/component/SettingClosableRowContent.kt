/*
 * Draws a square close icon, closeIconSize dp on each side and tinted with the theme's onPrimary
 * colour, and calls onClose when it is clicked. The invoke operator lets an instance be called
 * like a composable function.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingClosableRowContent(
    private val closeIconSize: Int,
    private val onClose: () -> Unit,
) {
    /**
     * The onClick modifier is an experimental foundation API, which this opt-in allows.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: BoxScope, hovered: Boolean) {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Remove",
            modifier = Modifier
                .height(closeIconSize.dp)
                .width(closeIconSize.dp)
                .onClick(onClick = onClose),
            tint = MaterialTheme.colors.onPrimary
        )
    }

}
