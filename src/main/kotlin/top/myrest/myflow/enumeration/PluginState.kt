/*
 * States a plugin can be in. sort returns the ordinal, so reordering the constants changes how
 * plugin lists are ordered.
 */
package top.myrest.myflow.enumeration

enum class PluginState {
    RUNNING,
    STOPPED,
    DISABLED,
    /** Waits for activation before it can run. */
    INACTIVATED,
    DEPENDS_NOT_RUNNING,
    PLATFORM_INCOMPATIBLE,
    VERSION_INCOMPATIBLE;

    val isRunning: Boolean
        get() = this == RUNNING

    /**
     * Position of the state when plugins are listed by state: running ones first.
     */
    val sort: Int
        get() = ordinal
}
