/*
 * Draws one row of the decoded QR code history: the time of an entry, its content as selectable
 * text, and a copy button shown only while the pointer is over the row. The row is a composable
 * lambda held in a property, so other code can wrap it as a composable instance and call it with
 * an index and a pair of date and content; the index is ignored. Hover is remembered state local
 * to each row, so rows follow the pointer independently of one another. The copy button puts the
 * entry content on the system clipboard.
 */
package top.myrest.myflow.qrcode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.hutool.core.date.DatePattern

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Date

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.MyHoverable

/**
 * 单例
 */
@OptIn(ExperimentalComposeUiApi::class)
object DecodeHistoryEntryViewer {

    // 列表条目：时间 + 可选中的内容，鼠标悬停时在右侧显示复制按钮
    internal val cacheEntryViewer: @Composable BoxScope.(Int, Pair<Date, String>) -> Unit = { _, args ->
        var hoverable by remember { mutableStateOf(false) }
        Box(
            contentAlignment = Alignment.CenterEnd,
            modifier = Modifier.fillMaxWidth()
                .onPointerEvent(PointerEventType.Enter) {
                    // Hover is tracked over the whole entry box, so the copy button appears
                    // whenever the pointer is anywhere on the row.
                    hoverable = true
                }.onPointerEvent(PointerEventType.Exit) {
                    // Leaving the row clears the flag, which recomposes the box without the copy
                    // button.
                    hoverable = false
                },
        ) {
            // The end padding keeps room at the right edge, where the copy button is drawn on top
            // of the row through the CenterEnd alignment.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, end = 18.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the time of day is shown, for example 14:05:09, so entries from different
                // days look alike.
                val dateStr = DatePattern.NORM_TIME_FORMAT.format(args.first)
                // Both texts take the secondary content colour and the subtitle1 size from the
                // current theme, so the row follows theme changes without further code.
                Text(
                    text = dateStr,
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Only the content is selectable; the timestamp stays outside the selection.
                SelectionContainer {
                    // The content is left aligned and wraps within the row, so long text stops at
                    // the 18 dp end padding instead of running under the copy button.
                    Text(
                        text = args.second,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.subtitle1.fontSize,
                        textAlign = TextAlign.Start
                    )
                }
            }
            // The button is composed only while hovered and is removed when the pointer exits.
            if (hoverable) {
                // The same localised copy string goes to MyHoverable and is shown as the button
                // text, so both follow the current language bundle; the circle clip rounds the
                // button's area.
                MyHoverable(
                    AppInfo.currLanguageBundle.shared.copy,
                    Modifier.clip(CircleShape),
                ) { _ ->
                    Text(
                        text = AppInfo.currLanguageBundle.shared.copy,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.subtitle1.fontSize,
                        modifier = Modifier.clickable {
                            // Copies the raw entry content to the AWT system clipboard. With a
                            // null owner, nothing is told when the clipboard is later overwritten.
                            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(args.second), null)
                        }
                    )
                }
            }
        }
    }
}
