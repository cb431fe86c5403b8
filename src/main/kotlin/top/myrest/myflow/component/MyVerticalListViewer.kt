/*
 * Shows a lazily built, scrollable column of items from a snapshot state list and asks for more
 * data when the end is reached. The list state is remembered per pinId, so the same pin keeps its
 * scroll position across recompositions and a new pin starts fresh. A derived last-visible index
 * feeds a launched effect that calls nextPage, and each row can remove its own item from the
 * shared list.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Scrolling list of items (scroll position kept per pinId). emptyViewer is shown while the list is
 * empty; nextPage is called whenever the last item comes into view; a given deleteIcon ends each
 * row and removes that row's item when clicked.
 */
@Composable
fun <T> MyVerticalListViewer(
    pinId: String,
    items: SnapshotStateList<T>,
    modifier: Modifier = Modifier,
    emptyViewer: @Composable () -> Unit = {},
    nextPage: () -> Unit = {},
    deleteIcon: (@Composable () -> Unit)? = null,
    content: @Composable (Int, T) -> Unit,
) {
    if (items.isEmpty()) {
        emptyViewer()
        return
    }
    val state = remember(pinId) { LazyListState() }
    // Index of the last item laid out on screen, or -1 before any layout. Through derivedStateOf,
    // only changes of this index cause recomposition, not every scrolled pixel.
    val lastVisible by remember(state) { derivedStateOf { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 } }
    val reachedEnd = lastVisible >= items.size - 1
    // Keyed on both values, so the effect also runs again when a page arrives while the end is
    // still in view. For example, 20 items grow to 25 and all of them fit, so lastVisible is 24 >=
    // 24 and nextPage is called again. When reachedEnd is false the effect does nothing.
    LaunchedEffect(reachedEnd, items.size) {
        if (reachedEnd) {
            nextPage()
        }
    }
    Box(modifier) {
        LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(end = 10.dp)) {
            itemsIndexed(items) { idx, item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        content(idx, item)
                    }
                    if (deleteIcon != null) {
                        // Removal is by value, so when the list holds equal items the first equal
                        // one is removed, which may not be the row that was clicked.
                        Box(Modifier.clickable { items.remove(item) }) {
                            deleteIcon()
                        }
                    }
                }
            }
        }
        VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
