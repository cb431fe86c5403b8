package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyVerticalScrollbar

internal object ActionBoxGridPage {
    val content: @Composable FuncPageScope.() -> Unit = {
        val pageScope = this
        Box(Modifier.fillMaxSize()) {

            // Restored through LazyGridState.Saver, so the grid keeps its scroll position for this
            // page.
            val state = with(Composes) { pageScope.rememberSaveable4FuncPage(saver = LazyGridState.Saver, init = lazyGridStateInit) }

            val actionsState = with(Composes) { pageScope.remember4FuncPage(supplier = actionsInit) }

            // Fits as many columns of at least 110dp as the width allows; 350dp gives 3.
            val columns = GridCells.Adaptive(110.dp)
            var modifier = pageScope.removeStateCacheOnUnpin(Modifier)
            // Wraps the previous modifier, so both behaviours stay on the grid.
            modifier = pageScope.onActionTextChanged(modifier, actionTextChangedListener(actionsState))
            LazyVerticalGrid(columns = columns, modifier = modifier, state = state, content = actionGridContent(actionsState))
            // Shares the grid's state to track its scrolling; declared after it, so it draws on
            // top.
            MyVerticalScrollbar(state)
        }
    }
}
