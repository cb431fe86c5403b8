/*
 * Shows a themed list of strings as a dropdown that is always open.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A menu of [items]; the one at [defaultSelectedIndex] is marked. A click calls [onSelectCallback]
 * with the index and the item.
 */
@Composable
fun MyDropdownMenu(
    items: List<String>,
    onDismissRequest: () -> Unit,
    defaultSelectedIndex: Int = -1,
    onSelectCallback: (Int, String) -> Unit,
) {
    // Always expanded, so the caller shows or hides the menu by composing it or not, and closes it
    // in onDismissRequest or in the select callback.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.background(MaterialTheme.colors.secondary),
    ) {
        // With the default of -1 no item is marked, and an index outside the list marks none
        // either.
        items.forEachIndexed { index, item ->
            val modifier = if (index == defaultSelectedIndex) Modifier.background(MaterialTheme.colors.secondaryVariant) else Modifier
            DropdownMenuItem(onClick = { onSelectCallback(index, item) }, modifier = modifier) {
                Text(item, color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.subtitle1.fontSize)
            }
        }
    }
}
