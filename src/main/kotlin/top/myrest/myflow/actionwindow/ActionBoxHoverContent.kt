/*
 * Draws the inside of an action-box tile: a 48dp logo above the item's name, centred in a
 * 90dp-tall column. The logo is resolved from the plugin id, the handler and the logo, and falls
 * back to the bundled logo.png. An empty name is replaced by the current language bundle's
 * "unnamed" label.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes

@Composable
internal fun BoxScope.ActionBoxHoverContent(props: ActionBoxProps) {
    Column (modifier = Modifier.fillMaxWidth().height(90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Only the first component of resolveLogo's pair is used. If getPainter yields null for
        // it, the packaged logo.png resource is shown instead.
        val logoPainter = Composes.getPainter(Composes.resolveLogo(props.pluginId, props.keywordProps.handler, props.keywordProps.logo).first)?:painterResource("logo.png")

        Image(painter = logoPainter,
            contentDescription = "Logo",
            modifier = Modifier.width(48.dp)
                .height(48.dp))
        Spacer(modifier = Modifier.height(6.dp))
        // A long name wraps onto at most two lines, and any further text is clipped rather than
        // ellipsized.
        Text(text = props.name.ifEmpty { AppInfo.currLanguageBundle.shared.unnamed } , color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h6.fontSize,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = true,
            maxLines = 2)
    }
}
