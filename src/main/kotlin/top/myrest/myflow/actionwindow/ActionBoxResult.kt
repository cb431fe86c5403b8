package top.myrest.myflow.actionwindow

import top.myrest.myflow.plugin.PluginSpecification

/**
 * An Action Box row: the action of a plugin and the parts of the query it matched.
 */
internal class ActionBoxResult(
    val pluginId: String,
    val name: String,
    val keywordProps: PluginSpecification.ActionKeywordProps,
    val queries: List<ActionBoxQuery> = emptyList(),
    val appendSeparator: Boolean = false,
)

/**
 * A matched text of an action; a lower [level] is a closer match: 0 the whole name, 1 the start
 * of the name, 2 inside the name, 3 a keyword.
 */
internal class ActionBoxQuery(val text: String, val level: Int)

/**
 * The action as a result when its name or one of its keywords contains [queryText] (case
 * ignored), otherwise nothing.
 */
internal fun ActionBoxProps.getFilteredResults(queryText: String): List<ActionBoxResult> {
    val queries = mutableListOf<ActionBoxQuery>()
    when {
        name.equals(queryText, true) -> queries.add(ActionBoxQuery(name, 0))
        name.startsWith(queryText, true) -> queries.add(ActionBoxQuery(name, 1))
        name.contains(queryText, true) -> queries.add(ActionBoxQuery(name, 2))
    }
    keywordProps.userKeywords.filter { it.contains(queryText, true) }.forEach { queries.add(ActionBoxQuery(it, 3)) }
    return if (queries.isEmpty()) emptyList() else listOf(ActionBoxResult(pluginId, name, keywordProps, queries))
}
