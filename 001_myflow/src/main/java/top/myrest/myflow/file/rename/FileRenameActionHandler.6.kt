package top.myrest.myflow.file.rename

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.MyDropdownMenu

/*
 * Sort-by control: a clickable row with the current sort label and an icon,
 * plus a dropdown menu for choosing the sort order.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileSort(sortBy: Int, sortByUpdater: (Int) -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        var sortContentMenu by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.onClick {
                sortContentMenu = !sortContentMenu
            }
        ) {
            // Only the tens digit picks the label, so 10 and 11 both show the text key. Other
            // values show just the bare prefix.
            val text = when (sortBy / 10) {
                1 -> AppInfo.currLanguageBundle.symbol.colon +
                        AppInfo.currLanguageBundle.wordSep +
                        AppInfo.currLanguageBundle.phrase.general.text

                2 -> AppInfo.currLanguageBundle.symbol.colon +
                        AppInfo.currLanguageBundle.wordSep +
                        AppInfo.currLanguageBundle.phrase.general.createdAt

                else -> ""
            }
            Text(
                text = AppInfo.currLanguageBundle.phrase.general.sortBy + text,
                color = MaterialTheme.colors.onSecondary,
                fontSize = MaterialTheme.typography.subtitle1.fontSize
            )
            Icon(
                imageVector = Icons.Outlined.UnfoldMore,
                contentDescription = "Sort",
                modifier = Modifier.height(14.dp).width(14.dp),
                tint = MaterialTheme.colors.onSecondary
            )
        }
        if (sortContentMenu) {
            // Entry order must match the tens codes: position i stands for (i + 1) * 10. With no
            // keys the list stays fixed while the menu is open.
            val list = remember {
                listOf(
                    AppInfo.currLanguageBundle.phrase.general.text,
                    AppInfo.currLanguageBundle.phrase.general.createdAt,
                )
            }

            val onDismiss = remember {
                { sortContentMenu = false }
            }

            // The tens digit selects the entry, so 21 gives index 1. Values below 10 give -1.
            val index = sortBy / 10 - 1

            // Picking the current sort key again toggles its direction (+1)
            val onSelect = remember(sortBy, sortByUpdater) {
                { i: Int, _: String ->
                    sortContentMenu = false
                    // The index maps back to the tens digit, so index 1 gives 20. If sortBy is 20
                    // this sends 21; if it is 21, 20 differs and is sent.
                    val res = (i + 1) * 10
                    sortByUpdater(if (res == sortBy) res + 1 else res)
                }
            }

            MyDropdownMenu(list, onDismissRequest = onDismiss, selectedIndex = index, onSelectCallback = onSelect)
        }
    }
}
