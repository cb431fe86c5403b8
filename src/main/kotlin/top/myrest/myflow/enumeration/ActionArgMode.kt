/*
 * Tells whether a handler needs arguments. emptyArgMode pairs NOTHING with an empty list of
 * accepted types.
 */
package top.myrest.myflow.enumeration

enum class ActionArgMode {
    /** Arguments are optional: the handler also runs on an empty argument list. */
    NOTHING,

    /** The handler runs only when at least one argument is given. */
    REQUIRE_NOT_EMPTY;

    companion object {
        /**
         * For handlers that take no argument at all.
         */
        val emptyArgMode: Pair<ActionArgMode, List<ActionArgType>> = NOTHING to emptyList()
    }
}
