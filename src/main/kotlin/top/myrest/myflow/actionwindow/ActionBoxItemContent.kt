/*
 * Renders one action-box tile: a 48dp logo centred above the item's name, in a column of fixed
 * height. The logo is whatever painter the plugin's resolved logo yields, and it falls back to the
 * bundled logo.png when getPainter returns null. An empty name is shown as the current language's
 * unnamed label.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes

internal class ActionBoxItemContent(private val item: ActionBoxProps) {
    @Composable
    operator fun invoke(boxScope: BoxScope, isHovered: Boolean) {
        // The height is fixed at 90dp, so every tile is the same size: the 48dp logo plus the 6dp
        // spacer leaves 36dp for the name.
        Column(
            modifier = Modifier.fillMaxWidth().height(90.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                Composes.getPainter(
                    Composes.resolveLogo(
                        item.pluginId,
                        item.keywordProps.handler,
                        item.keywordProps.logo,
                    ).first,
                ) ?: painterResource("logo.png"),
                "Logo",
                modifier = Modifier.width(48.dp).height(48.dp),
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The name is capped at two centred lines and clipped rather than ellipsized, so a
            // longer name is cut off at the tile's edge.
            Text(
                text = item.name.ifEmpty { AppInfo.currLanguageBundle.shared.unnamed },
                color = MaterialTheme.colors.onPrimary,
                fontSize = MaterialTheme.typography.h6.fontSize,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                maxLines = 2,
            )
        }
    }
}
