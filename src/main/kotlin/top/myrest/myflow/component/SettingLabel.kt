/*
 * Three text styles for settings pages, all based on the onPrimary colour. The first is a label in
 * h5 size with 4 dp after it. The second is a single-line label clipped to a fixed width in h6
 * size. The third is caption text in subtitle1 size at 60% opacity.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Label of a setting item.
 */
@Composable
fun SettingLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(end = 4.dp),
        color = MaterialTheme.colors.onPrimary,
        fontSize = MaterialTheme.typography.h5.fontSize,
    )
}

/**
 * Label of a fixed width (in dp), cut with an ellipsis when it is longer.
 */
@Composable
fun SettingLabelText(text: String, width: Int) {
    Text(
        text,
        modifier = Modifier.width(width.dp),
        color = MaterialTheme.colors.onPrimary,
        fontSize = MaterialTheme.typography.h6.fontSize,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Secondary, dimmed text beside or under a setting.
 */
@Composable
fun SettingCaptionText(text: String, maxLines: Int = Int.MAX_VALUE) {
    // maxLines defaults to Int.MAX_VALUE, so captions wrap freely and show an ellipsis only when a
    // caller sets a limit; for example, a limit of 2 cuts the text at the end of its second line.
    Text(
        text,
        color = MaterialTheme.colors.onPrimary.copy(alpha = 0.6f),
        fontSize = MaterialTheme.typography.subtitle1.fontSize,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
