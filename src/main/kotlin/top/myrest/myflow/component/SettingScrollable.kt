/*
 * Puts caller content into a lazy column holding a single item, and draws a vertical scrollbar
 * over its right edge that uses the same list state.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Vertically scrolling area of a settings page, with a scroll bar on its right edge.
 */
@Composable
fun SettingScrollable(modifier: Modifier = Modifier, content: @Composable LazyItemScope.() -> Unit) {
    val state = rememberLazyListState()
    Box(modifier) {
        // The 12 dp end padding keeps the content clear of the scrollbar, which is drawn over the
        // column's right edge.
        LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(start = 8.dp, end = 12.dp, bottom = 8.dp)) {
            // All content is one lazy item, so it is composed as a whole and scrolls as one block;
            // nothing inside it is laid out lazily.
            item { content() }
        }
        VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
