/*
 * Renders each ActionBoxProps as one grid cell holding a hoverable tile, drawn by
 * ActionBoxHoverContent. A double-click on the tile calls ActionBoxOnClick. That function launches
 * the item through its plugin when pluginId is set, or through MyFlowPlugin otherwise, and then
 * destroys the item's action window. A single click does nothing.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.onClick
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.plugin.Plugins

@OptIn(ExperimentalFoundationApi::class)
internal fun LazyGridScope.ActionBoxGridItem(items : List<ActionBoxProps>) {
    // Each props entry in the list becomes exactly one grid cell.
    items(items) { props ->
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start){
            // Only onDoubleClick is wired up, so accidental single clicks never launch anything.
            MyHoverable(
                modifier = Modifier.onClick(
                    onDoubleClick = {
                        ActionBoxOnClick(props)
                    },
                    onClick = {},
                ),
                padding = 16.dp,
            ) {
                ActionBoxHoverContent(props)
            }
        }
    }
}

/**
 * Launches the action behind the given item and closes the action window.
 */
internal fun ActionBoxOnClick(props: ActionBoxProps) {
    if(props.pluginId != null) {
        // If getInfo returns null for this pluginId, nothing is launched, but the window is still
        // destroyed below.
        Plugins.getInfo(props.pluginId)?.apply {
            // Uses the first keyword, or an empty string when there are no keywords, and passes an
            // empty list as the second argument.
            launchApp(props.keywordProps.keywords.firstOrNull() ?: "", listOf())
        }
    } else {
        MyFlowPlugin.launchApp(props.keywordProps.keywords.firstOrNull() ?: "")
    }
    // Runs on every path, so the window closes even when no launch happened.
    props.actionWindow.destroy()
}
