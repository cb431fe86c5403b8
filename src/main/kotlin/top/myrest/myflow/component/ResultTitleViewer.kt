/*
 * Builds the row that shows one action result: an optional logo, a title with highlighted parts,
 * an optional subtitle and an optional callback title on the right. Both public overloads delegate
 * to the private ResultRow, one passing a fallback logo and the other the callback title, so a row
 * never gets both. toAnnotated turns a list of title parts into one styled string, for the title
 * and for the callback title alike.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultTitle

/**
 * One result row: logo (or [defaultLogo]), title and subtitle.
 */
@Composable
fun ResultTitleViewer(actionResult: ActionResult, defaultLogo: Painter? = null) {
    ResultRow(actionResult, defaultLogo, null)
}

/**
 * One result row whose right side shows [callbackTitle], the title of the callback that Enter
 * would run.
 */
@Composable
fun ResultTitleViewer(actionResult: ActionResult, callbackTitle: List<ActionResultTitle>?) {
    ResultRow(actionResult, null, callbackTitle)
}

@Composable
private fun ResultRow(actionResult: ActionResult, defaultLogo: Painter?, callbackTitle: List<ActionResultTitle>?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The painter is remembered per logo value, so getPainter runs again only when the logo
        // changes. defaultLogo sits outside remember and is used only when that lookup gives null.
        val logo = remember(actionResult.logo) { Composes.getPainter(actionResult.logo) } ?: defaultLogo
        // Without any logo, both the image and its 10 dp spacer are skipped, so the text starts at
        // the row's left edge.
        if (logo != null) {
            Image(logo, "Logo", Modifier.size(36.dp).padding(2.dp))
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the texts the remaining width and leaves the callback title its natural
        // width at the right; a long title or subtitle is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = toAnnotated(actionResult.title, MaterialTheme.colors.primary),
                color = MaterialTheme.colors.onPrimary,
                fontSize = MaterialTheme.typography.h6.fontSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle, including one made only of spaces, draws no second line.
            if (actionResult.subtitle.isNotBlank()) {
                Text(
                    text = actionResult.subtitle,
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize,
                    fontStyle = FontStyle.Italic,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A null list and an empty list both hide the callback title and its spacer.
        if (!callbackTitle.isNullOrEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = toAnnotated(callbackTitle, MaterialTheme.colors.primary),
                color = MaterialTheme.colors.onSecondary,
                fontSize = MaterialTheme.typography.subtitle1.fontSize,
                maxLines = 1,
            )
        }
    }
}

/**
 * Highlighted parts take the highlight colour in bold, the others the text colour.
 */
private fun toAnnotated(titles: List<ActionResultTitle>, highlight: Color): AnnotatedString = buildAnnotatedString {
    titles.forEach {
        // The match is on the type's name, ignoring case, so any type whose name contains
        // HIGHLIGHT is styled. Other parts are appended without a span and take the Text's own
        // colour. For example, parts "Open ", a highlighted "fi" and "le" read "Open file" with
        // "fi" in bold.
        if (it.type.name.contains("HIGHLIGHT", true)) {
            withStyle(SpanStyle(color = highlight, fontWeight = FontWeight.Bold)) { append(it.value) }
        } else {
            append(it.value)
        }
    }
}
