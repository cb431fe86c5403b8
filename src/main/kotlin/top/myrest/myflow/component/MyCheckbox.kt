/*
 * Draws a stateless check box whose value the caller owns.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Check box icon followed by its label; a click on either flips the value.
 */
@Composable
fun MyCheckbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    iconSize: Dp = 18.dp,
    iconColor: Color = MaterialTheme.colors.onPrimary,
    labelFontSize: TextUnit = MaterialTheme.typography.h6.fontSize,
    labelColor: Color = MaterialTheme.colors.onPrimary,
) {
    // The whole row is clickable but only reports the negated value, so the icon changes once the
    // caller passes the new checked value back.
    Row(
        Modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label also serves as the icon's content description.
        Icon(
            if (checked) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
            label,
            Modifier.size(iconSize),
            iconColor,
        )
        // An empty label leaves only the icon, without the label's start padding.
        if (label.isNotEmpty()) {
            Text(label, Modifier.padding(start = 4.dp), color = labelColor, fontSize = labelFontSize)
        }
    }
}
