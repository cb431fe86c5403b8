/*
 * A thin wrapper over Row that fixes start arrangement and vertical centring, so labels, boxes and
 * check boxes in settings share one centre line. The caller's modifier is passed on unchanged.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * One row of a settings page, its items centred vertically.
 */
@Composable
fun SettingItemRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
