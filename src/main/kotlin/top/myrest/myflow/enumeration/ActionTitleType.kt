/*
 * Styles of an action title; only HIGHLIGHT_TITLE reports isHighlight as true.
 */
package top.myrest.myflow.enumeration

enum class ActionTitleType {
    PLAIN_TITLE,
    HIGHLIGHT_TITLE,
    SUBTITLE;

    val isHighlight: Boolean
        get() = this == HIGHLIGHT_TITLE
}
