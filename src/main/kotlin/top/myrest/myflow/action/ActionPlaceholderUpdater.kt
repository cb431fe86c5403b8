/*
 * Counts how often each placeholder updater is asked for a value. updatePlaceholder raises count,
 * then passes a fresh value to the setter. restoreCounts sets count back to 0 on every cached
 * updater and on the current one.
 */
package top.myrest.myflow.action

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Supplies the placeholder of the action field. A plain updater is asked once after each pin
 * change ([count] is 0); a schedule updater is asked every time the placeholder refreshes.
 */
abstract class ActionPlaceholderUpdater {

    /**
     * How many times the placeholder was updated since the last [restoreCounts].
     */
    @Volatile
    var count = 0

    abstract fun getPlaceholderValue(): String

    open fun isScheduleUpdater(): Boolean = false

    fun updatePlaceholder(setter: (String) -> Unit) {
        count++
        setter(getPlaceholderValue())
    }

    companion object {

        private val updaters = CopyOnWriteArrayList<ActionPlaceholderUpdater>()

        /**
         * The updater of the main action field, none by default.
         */
        @Volatile
        var currentUpdater: ActionPlaceholderUpdater? = null

        /**
         * Registers an updater so that [restoreCounts] reaches it.
         */
        fun cache(updater: ActionPlaceholderUpdater) {
            // addIfAbsent keeps one entry per updater, however often cache is called with it.
            updaters.addIfAbsent(updater)
        }

        fun restoreCounts() {
            updaters.forEach { it.count = 0 }
            // The current updater is reset even if it was never passed to cache.
            currentUpdater?.count = 0
        }
    }
}
