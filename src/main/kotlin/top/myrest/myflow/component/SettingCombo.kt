/*
 * Renders a settings row with an optional label, a drop-down box and optional extra content.
 * Clicking the box sets a local expanded flag, which opens a DropdownMenu anchored in the same
 * Box; picking an entry closes the menu before calling onClick. The selected text comes from the
 * caller and is never changed here, so the box only shows a new choice once the caller passes a
 * new selectedItem.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Drop-down choice: shows the title, then selectedItem; a click lists every item of list by
 * menuNameMapper, and choosing one calls onClick with it. The box is as wide as the selected item,
 * and at least as wide as itemModifier makes it. extraSettingsContent, if given, is shown after the box.
 */
@Composable
fun <T> SettingCombo(
    title: String,
    extraSettingsContent: (@Composable () -> Unit)? = null,
    selectedItem: String,
    list: List<T>,
    menuNameMapper: (T) -> String,
    onClick: (T) -> Unit,
    itemModifier: Modifier = Modifier,
) {
    SettingItemRow(Modifier.padding(vertical = 2.dp)) {
        // An empty title drops both the label and its 6 dp gap, so the box starts at the row's
        // edge.
        if (title.isNotEmpty()) {
            SettingLabel(title)
            Spacer(Modifier.width(6.dp))
        }
        var expanded by remember { mutableStateOf(false) }
        // IntrinsicSize.Max makes the Box as wide as its widest child. The Spacer carrying
        // itemModifier sets a minimum width, and the row fills whatever width results. For
        // example, if itemModifier gives 120 dp and the text, arrow and padding need 80 dp, the
        // box is 120 dp wide; if they need 150 dp, it is 150 dp wide.
        Box(Modifier.width(IntrinsicSize.Max)) {
            Spacer(itemModifier)
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .background(MaterialTheme.colors.primaryVariant, RoundedCornerShape(4.dp))
                    .clickable { expanded = true }
                    .padding(start = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight without fill lets the text shrink and take an ellipsis when space is
                // tight, while the arrow still sits right after short text.
                Text(
                    selectedItem,
                    Modifier.weight(1f, false),
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = MaterialTheme.typography.h6.fontSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Outlined.ArrowDropDown, "Expand", Modifier.size(20.dp), MaterialTheme.colors.onPrimary)
            }
            // Clicking outside only clears expanded; onClick is not called.
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                // Entries keep the order of list. menuNameMapper only supplies the labels, and
                // onClick receives the item itself.
                list.forEach { item ->
                    DropdownMenuItem(onClick = {
                        expanded = false
                        onClick(item)
                    }) {
                        Text(menuNameMapper(item), fontSize = MaterialTheme.typography.h6.fontSize)
                    }
                }
            }
        }
        extraSettingsContent?.let {
            Spacer(Modifier.width(6.dp))
            it()
        }
    }
}
