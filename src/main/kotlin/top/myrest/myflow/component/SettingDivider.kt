/*
 * Two dividers in the theme's primaryVariant colour. One is horizontal, spans the full width and
 * has 10 dp of space above and below it. The other is vertical, 1 dp wide, and spans the full
 * height.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Line between two sections of a settings page.
 */
@Composable
fun SettingHorizontalDivider() {
    Divider(Modifier.fillMaxWidth().padding(vertical = 10.dp), color = MaterialTheme.colors.primaryVariant)
}

/**
 * Line between two columns of a settings page.
 */
@Composable
fun SettingVerticalDivider() {
    Divider(Modifier.fillMaxHeight().width(1.dp), color = MaterialTheme.colors.primaryVariant)
}
