package top.myrest.myflow.enumeration

/**
 * Where a callback is placed in a callback list.
 */
enum class SortOrder {
    /** Keeps the given order. */
    NONE,

    /** Goes after all others. */
    LAST,
}
