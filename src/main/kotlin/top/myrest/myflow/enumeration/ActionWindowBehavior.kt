package top.myrest.myflow.enumeration

/**
 * What the action window does after a callback was executed.
 */
enum class ActionWindowBehavior {
    /** Leaves the window as it is. */
    NOTHING,

    /** Hides the window unless it is pinned. */
    HIDE_IF_POSSIBLE,

    /** Clears the result list. */
    EMPTY_LIST,

    /** Queries the current text again. */
    REFRESH_LIST,
}
