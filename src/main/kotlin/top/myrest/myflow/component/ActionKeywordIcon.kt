/*
 * Draws a tab-bar icon from an image source.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * An 18 dp icon of the tab bar, read from [iconSource]; nothing is drawn when it cannot be read.
 */
@Composable
fun ActionKeywordIcon(iconSource: String) {
    // Loaded again only when iconSource changes; the elvis return leaves the composable without
    // drawing when no painter is found.
    val painter = remember(iconSource) { Composes.getPainter(iconSource) } ?: return
    Image(painter, iconSource, Modifier.size(18.dp))
}
