/*
 * Draws text that shows a hand cursor on hover and sends each click either to a callback or to the
 * system browser through hutool's DesktopUtil.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.clickable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import cn.hutool.core.swing.DesktopUtil

/**
 * Clickable text: runs onClick when given, else opens url in the browser (a blank url does nothing).
 */
@Composable
fun MyTextLink(
    text: String,
    url: String = "",
    color: Color = MaterialTheme.colors.onPrimary,
    decoration: TextDecoration = TextDecoration.Underline,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    onClick: (() -> Unit)? = null,
) {
    Text(
        text,
        Modifier.pointerHoverIcon(PointerIcon.Hand).clickable {
            // onClick takes precedence. When it is given, url is ignored even if it is not blank.
            if (onClick != null) {
                onClick()
            } else if (url.isNotBlank()) {
                DesktopUtil.browse(url)
            }
        },
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textDecoration = decoration,
    )
}
