package top.myrest.myflow.util

import top.myrest.myflow.action.ActionResultTitle

/**
 * A title split into plain and highlighted pieces, with the keyword fragments that were searched.
 */
data class SearchingHighlightTitle(val highlights: List<String>, val titles: MutableList<ActionResultTitle>)
