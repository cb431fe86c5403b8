package top.myrest.myflow.file.rename

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo

/**
 * The opt-in covers the experimental indicatorLine modifier used below.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FileRenameArg(
    label: String,
    value: String,
    placeholder: String,
    onCloseRequest: () -> Unit,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty label hides the label, its close control and the spacer, so onCloseRequest
        // cannot be triggered in that case.
        if (label.isNotEmpty()) {
            ClosableContent(
                onCloseRequest = onCloseRequest
            ) {
                // The label ends with the current language's colon and word separator, so the
                // punctuation follows the active language.
                Text(
                    text = label + AppInfo.currLanguageBundle.symbol.colon + AppInfo.currLanguageBundle.wordSep,
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize
                )
            }
            Spacer(Modifier.width(2.dp))
        }
        // The same interaction source goes to both indicatorLine and BasicTextField, so the
        // underline follows this field's focus state.
        val interactionSource = remember { MutableInteractionSource() }
        val textStyle = TextStyle(
            color = MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h6.fontSize
        )
        // Both indicator colors are the same, so the underline keeps one color whether focused or
        // not.
        val colors = TextFieldDefaults.textFieldColors(
            backgroundColor = MaterialTheme.colors.background,
            cursorColor = MaterialTheme.colors.onPrimary,
            focusedIndicatorColor = MaterialTheme.colors.primaryVariant,
            unfocusedIndicatorColor = MaterialTheme.colors.primaryVariant,
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = with(TextFieldDefaults) {
                Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .indicatorLine(
                        enabled = true,
                        isError = false,
                        interactionSource = interactionSource,
                        colors = colors,
                        focusedIndicatorLineThickness = 1.dp,
                        unfocusedIndicatorLineThickness = 1.dp,
                    )
            },
            textStyle = textStyle,
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(MaterialTheme.colors.onPrimary),
            decorationBox = { innerTextField: @Composable () -> Unit ->
                innerTextField()
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    // The placeholder shows only while the value is empty and a non-empty
                    // placeholder was given.
                    Text(
                        text = placeholder,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colors.onSecondary.copy(alpha = 0.3f),
                        fontSize = MaterialTheme.typography.subtitle1.fontSize
                    )
                }
            }
        )
    }
}
