/*
 * Each Combination registers one EventBus listener per class in its set and keeps only the latest
 * undelivered event of each class. Once every class has an event, their dispatch times are
 * compared. If the earliest and latest lie within 200 ms, the events go to the listener together
 * and the map clears; otherwise only the event just received is kept. Removal drops the
 * combination and also unlistens its bus listeners.
 */
package top.myrest.myflow.event

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calls a listener when events of every class of a set arrive within [combineMillis] of each
 * other, for example a pointer entering a row together with a real mouse movement.
 */
object CombinedEvents {

    private const val combineMillis = 200L

    private class Combination(val eventClasses: Set<Class<*>>, val listener: CombinedEventListener) {

        /**
         * The latest event of each class of the set not yet delivered.
         */
        private val latest = LinkedHashMap<Class<*>, Pair<Any, EventExtraDetail>>()

        /**
         * Registered in the constructor, so a combination receives events as soon as it is built,
         * before addCombinedListener adds it to the list. An empty class set registers nothing and
         * never fires.
         */
        val busListeners = eventClasses.map { eventClass ->
            @Suppress("UNCHECKED_CAST")
            EventBus.addListener(eventClass as Class<Any>) { detail, event -> receive(eventClass, event, detail) }
        }

        private fun receive(eventClass: Class<*>, event: Any, detail: EventExtraDetail) {
            val events = synchronized(latest) {
                latest[eventClass] = event to detail
                if (latest.size < eventClasses.size) {
                    return
                }
                val times = latest.values.map { it.second.time }
                // The times are EventExtraDetail dispatch times. With A at 0 ms and B at 150 ms,
                // the span is 150 ≤ 200 and both are delivered. With B at 250 ms, only B is kept
                // and waits for a new A.
                if (Duration.between(times.min(), times.max()).toMillis() > combineMillis) {
                    // Only the newest event of this class can still combine with later ones.
                    latest.keys.retainAll(setOf(eventClass))
                    return
                }
                // LinkedHashMap keeps first-insertion order when a key is replaced, so events come
                // in the order their classes first arrived since the last clear.
                val events = latest.values.map { it.first }
                latest.clear()
                events
            }
            // Called outside the lock, so a slow listener does not hold up receive on other bus
            // threads.
            listener.onEvents(events)
        }
    }

    private val combinations = CopyOnWriteArrayList<Combination>()

    fun addCombinedListener(eventClasses: Set<Class<*>>, listener: CombinedEventListener) {
        combinations.add(Combination(eventClasses, listener))
    }

    /**
     * Removes the listener from every combination it was added to.
     */
    fun removeCombinedListener(listener: CombinedEventListener) {
        remove { it.listener == listener }
    }

    fun removeCombinedListener(eventClasses: Set<Class<*>>, listener: CombinedEventListener) {
        remove { it.listener == listener && it.eventClasses == eventClasses }
    }

    private fun remove(predicate: (Combination) -> Boolean) {
        // The removed combinations are collected first so their bus listeners can be unlistened;
        // otherwise they would keep calling receive.
        val removed = combinations.filter(predicate)
        combinations.removeAll(removed.toSet())
        removed.forEach { combination -> combination.busListeners.forEach { it.unlisten() } }
    }
}
