/*
 * Names of JSON-RPC calls: queries, callbacks, each stage of a plugin's lifecycle, and the app's
 * exit.
 */
package top.myrest.myflow.enumeration

/**
 * Methods sent to plugins that talk JSON-RPC.
 */
enum class JsonRpcMethod {
    QUERY_ACTION,
    ACTION_CALLBACK,
    EXECUTED_CALLBACK,
    BEFORE_PLUGIN_LOAD,
    AFTER_PLUGIN_LOADED,
    ON_PLUGIN_RUN,
    ON_PLUGIN_STOP,
    ON_PLUGIN_DISABLE,
    ON_PLUGIN_UNINSTALL,
    BEFORE_APP_EXIT,
}
