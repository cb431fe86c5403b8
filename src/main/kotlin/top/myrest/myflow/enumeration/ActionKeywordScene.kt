/*
 * The predicates test for MAIN or FUNC_PAGE without comparing constants. PINNED_KEYWORD counts as
 * both not main and not function page.
 */
package top.myrest.myflow.enumeration

/**
 * Where a keyword pin lives: the main input, a pinned keyword tab, or a function page.
 */
enum class ActionKeywordScene {
    MAIN,
    PINNED_KEYWORD,
    FUNC_PAGE;

    fun isMain(): Boolean {
        return this == MAIN
    }

    fun isNotMain(): Boolean {
        return this != MAIN
    }

    fun isFuncPage(): Boolean {
        return this == FUNC_PAGE
    }

    fun isNotFuncPage(): Boolean {
        return this != FUNC_PAGE
    }
}
