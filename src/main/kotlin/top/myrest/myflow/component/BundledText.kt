/*
 * Looks the key up in the builtin bundle on every composition and draws the result as plain text
 * with the given style.
 */
package top.myrest.myflow.component

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import top.myrest.myflow.language.LanguageBundle

/**
 * Shows the text of the app's language bundle under the key [text].
 */
@Composable
fun BundledText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Text(LanguageBundle.getBy("top.myrest.myflow.builtin", text), modifier, style = style)
}
