package top.myrest.myflow.event

import java.util.concurrent.ConcurrentHashMap

/**
 * Asks the native companion process to run [method]; its answer is put into [results].
 */
class CallNativeEvent(
    val method: String,
    val params: Map<String, String>,
    val results: MutableMap<String, String> = ConcurrentHashMap(),
) : AppEvent
