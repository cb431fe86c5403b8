/*
 * Two overloads of one box-scoped scrollbar, one for lazy lists and one for lazy grids. Each is
 * aligned to the centre end of the enclosing Box and stretched to its full height. The caller must
 * pass the same state object its lazy layout uses, so that the thumb and the content move
 * together.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A scrollbar at the right edge of the box, following the list [state].
 */
@Composable
fun BoxScope.MyVerticalScrollbar(state: LazyListState) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
}

/**
 * A scrollbar at the right edge of the box, following the grid [state].
 */
@Composable
fun BoxScope.MyVerticalScrollbar(state: LazyGridState) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
}
