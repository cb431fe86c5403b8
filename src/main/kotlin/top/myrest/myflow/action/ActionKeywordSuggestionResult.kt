package top.myrest.myflow.action

/**
 * A value with the text that a keyword suggestion (Tab) puts into the action field.
 */
open class ActionKeywordSuggestionResult<T>(
    override val result: T,
    open val suggestion: String,
) : ActionKeywordResultWrapper<T>()
