package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState
import top.myrest.myflow.action.ActionParam

// Shows all actions for a blank input, otherwise those whose name or bundle id contains it (case-insensitive)
internal class ActionParamFilter(
    private val actions: MutableState<List<ActionBoxProps>>,
) : (ActionParam) -> Unit {
    override fun invoke(params: ActionParam) {
        // Whitespace-only input also counts as blank, so it shows every action instead of matching
        // names that contain spaces.
        val filteredActions = if (params.originAction.isBlank()) {
            getAllProps()
        } else {
            getAllProps().filter {
                it.name.contains(params.originAction, true) ||
                    it.keywordProps.nameBundleId.contains(params.originAction, true)
            }
        }
        actions.value = filteredActions
    }
}
