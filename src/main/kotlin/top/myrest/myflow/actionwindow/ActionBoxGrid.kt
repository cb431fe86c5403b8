package top.myrest.myflow.actionwindow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.MyHoverable

/**
 * A new grid state, scrolled to the top.
 */
internal val lazyGridStateInit: () -> LazyGridState = { LazyGridState() }

/**
 * The shown actions, at first all of them.
 */
internal val actionsInit: () -> MutableState<List<ActionBoxProps>> = { mutableStateOf(getAllProps()) }

/**
 * Filters the shown actions by the action text.
 */
internal fun actionTextChangedListener(actions: MutableState<List<ActionBoxProps>>): (ActionParam) -> Unit = ActionParamFilter(actions)

/**
 * One hoverable cell per shown action; a click runs the action.
 */
internal fun actionGridContent(actions: MutableState<List<ActionBoxProps>>): LazyGridScope.() -> Unit = {
    items(actions.value) { item ->
        MyHoverable(modifier = Modifier.clickable(onClick = ActionBoxRunner(item)), cornerRadius = 3.dp, padding = 16.dp) { hovered ->
            ActionBoxItemContent(item)(this, hovered)
        }
    }
}
