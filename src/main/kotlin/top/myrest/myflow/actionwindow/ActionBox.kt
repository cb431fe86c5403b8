/*
 * Builds the action box page, which lists the hot-event-capable actions of installed plugins and
 * narrows that list as the user types. getActionBoxFuncPageResult packages the page, with
 * getContent supplying its composable body. Inside that body, getAllProps is read once and held by
 * remember. updateResult rebuilds the matching results and the visible slice at launch and on
 * every text field change. An empty query lists every action. Otherwise the per-action filtered
 * results are flattened and sorted by lowest query level, then by name.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

/**
 * Action Box as built-in plugin.
 */

internal fun getActionBoxFuncPageResult(): ActionKeywordFuncPageContentResult {
    // The content is the composable returned by getContent, so all of the page's state lives
    // inside that composable.
    return ActionKeywordFuncPageContentResult(
        pinName = "ActionBox",
        logo = "logos/action_box.png",
        height = 600,
        nameBundleId = "action-box:remove-whitespace",
        // The page filters with a field of its own, which takes the typing.
        hideActionTextField = true,
        content = getContent()
    )
}

/**
 * All hot-event capable actions of the installed plugins, except the action box itself.
 */
internal fun getAllProps(): List<ActionBoxProps> = Composes.cacheByCurrentLanguage {
    // The action box's own handler is skipped by class name, so it never lists itself.
    val ignoreName = ActionBoxActionHandler::class.java.name
    Plugins.listPluginInfo(true).flatMap { plugin ->
        plugin.specification.actions.filter { action ->
            action.isAvailable &&
                plugin.getActionHandler(action.handler)?.isSupportHotEventTrigger == true &&
                action.handler != ignoreName
        }.map { action ->
            val name = LanguageBundle.getById(plugin.languageBundle, action.nameBundleId)
            ActionBoxProps(plugin.specification.id, name, action)
        }
    }
}

private fun getContent(): @Composable (FuncPageScope.() -> Unit) {
    @Composable
    fun FuncPageScope.ActionBoxFuncPage() {
        AppTheme {
            val textState = rememberTextField()
            // The list is remembered, so it stays fixed while this composition lives.
            val allProps = remember { getAllProps() }
            val inputFocusRequestor = remember { FocusRequester() }
            // The page size equals the action count, so with 12 actions, take(12) on an empty
            // query shows all 12.
            val listState = rememberPagedLazyListState(pageSize = allProps.size)

            // allResults holds every match, while result holds only the slice handed to the list.
            var allResults by remember {
                mutableStateOf(allProps.map { ActionBoxResult(it.pluginId, it.name, it.keywordProps) })
            }
            var result by remember { mutableStateOf<List<ActionBoxResult>>(listOf()) }

            fun updateResult(text: TextFieldValue) {
                val queryText = text.text.trim()
                // Because of trim, whitespace-only input counts as empty and restores the full
                // list.
                if (queryText.isEmpty()) {
                    allResults = allProps.map { ActionBoxResult(it.pluginId, it.name, it.keywordProps) }
                    result = allResults.take(listState.pageSize)
                } else {
                    allResults = allProps
                        .flatMap { props -> props.getFilteredResults(queryText) }
                        .sortedWith(compareBy({ it.queries.minOf { query -> query.level } }, { it.name }))
                    result = listState.firstPage(allResults)
                }
            }

            // Default status
            LaunchedEffect(Unit) {
                updateResult(textState.value)
            }

            InputAutoReset(inputFocusRequestor)

            Surface(color = MaterialTheme.colorScheme.surface) {
                Column {
                    OutlinedTextField(textState, inputFocusRequestor)
                    // The effect is keyed on the whole TextFieldValue, so it also restarts when
                    // only the selection or cursor moves.
                    LaunchedEffect(textState.value) {
                        updateResult(textState.value)
                    }
                    Divider()
                    DynamicList(result, listState) { actionResult, _ ->
                        ActionResultComposable(actionResult)
                        // A divider is drawn under a result only when that result sets
                        // appendSeparator.
                        if (actionResult.appendSeparator) HorizontalDivider()
                    }
                    ActionBoxHotkeys()
                }
            }
        }
    }

    return { ActionBoxFuncPage() }
}

@Composable
private fun FuncPageScope.ActionBoxHotkeys() {
    KeymapWrapper(
        Keymap(
            mapOf(
                KeyboardDefaults.ResetFocus to {
                    // The reset-focus key is remapped to leave the page.
                    this.qExit()
                }
            )
        ), invokeConsumed = true
    ) {
        this.QBack()
        this.QFuncPagePosGlobal()
        this.QPanelGlobal()
    }
}
