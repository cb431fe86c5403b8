/*
 * Provides the input box shared by both settings text components, and a variant whose shown text
 * is controlled by the caller. SettingInputBox wraps a single-line BasicTextField in a rounded
 * primaryVariant background with a placeholder. SettingTextView passes its value and callback
 * straight through, with the onPrimary colour for the text.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Single-line text box showing value; typing only reports the new text to onValueChange, the caller
 * decides what is shown.
 */
@Composable
fun SettingTextView(
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Int = 26,
    fontSize: TextUnit = MaterialTheme.typography.h6.fontSize,
    onValueChange: (String) -> Unit,
) {
    SettingInputBox(value, placeholder, modifier, height, fontSize, MaterialTheme.colors.onPrimary, onValueChange)
}

/**
 * Internal, so only this module's text components share it. It keeps no state of its own, so what
 * it shows is always the value passed in.
 */
@Composable
internal fun SettingInputBox(
    value: String,
    placeholder: String,
    modifier: Modifier,
    height: Int,
    fontSize: TextUnit,
    textColor: Color,
    onValueChange: (String) -> Unit,
) {
    // The cursor always uses onPrimary, even when textColor differs; a red textColor, for example,
    // still gets an onPrimary cursor.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(height.dp),
        singleLine = true,
        textStyle = TextStyle(color = textColor, fontSize = fontSize),
        cursorBrush = SolidColor(MaterialTheme.colors.onPrimary),
        decorationBox = { innerTextField ->
            Box(
                Modifier
                    .background(MaterialTheme.colors.primaryVariant, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Whether the placeholder shows depends on the value passed in, not on what was
                // typed. It is drawn under innerTextField in the same box, so the two overlap at
                // the start, and the hint goes away once value is not empty.
                if (value.isEmpty()) {
                    Text(placeholder, color = MaterialTheme.colors.onPrimary.copy(alpha = 0.4f), fontSize = fontSize, maxLines = 1)
                }
                innerTextField()
            }
        },
    )
}
