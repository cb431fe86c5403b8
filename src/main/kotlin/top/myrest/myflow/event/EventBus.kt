/*
 * Keeps listeners per exact event class, so a listener registered for MyNativeKeyEvent never
 * receives a NativeKeyPressedEvent. emit hands dispatch to a daemon thread pool and returns a
 * Future, while post dispatches on the caller's thread; both first record the event in lastEvents.
 * Dispatch takes a sorted snapshot of the class's listeners, stamps one time and calls each
 * listener in turn. It logs each listener's exception so later listeners still run. getEvent turns
 * the bus into Compose state for a tagged composable.
 */
package top.myrest.myflow.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory

/**
 * Delivers events to the listeners registered for their exact class. The listeners of one event
 * run one after another, lowest priority first, and each learns from
 * [EventExtraDetail.consumedCount] how many ran before it.
 */
object EventBus {

    private val log = LoggerFactory.getLogger(EventBus::class.java)

    /**
     * One copy-on-write list per class, so registering or removing during a dispatch does not
     * disturb the listeners being called. Emptied lists stay in the map; only removeEvent drops an
     * entry.
     */
    private val listeners = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<EventListener<*>>>()

    /**
     * The last event sent of each class, read by [getEvent].
     */
    private val lastEvents = ConcurrentHashMap<Class<*>, Any>()

    private val threadCount = AtomicInteger()

    /**
     * Each emitted event is dispatched on its own pooled thread, so a listener that blocks delays
     * only the event it is handling.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "event-bus-" + threadCount.incrementAndGet()).apply { isDaemon = true }
    }

    internal fun register(eventClass: Class<*>, listener: EventListener<*>) {
        // addIfAbsent compares with equals, so the same listener added twice for one class is
        // called once. One instance may still sit in several classes' lists.
        listeners.computeIfAbsent(eventClass) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    /**
     * Wraps the lambda and registers it at once. Keep the returned object to call unlisten; its
     * priority stays fixed at the value given here.
     */
    fun <T> addListener(eventClass: Class<T>, priority: Int = 0, listener: (EventExtraDetail, T) -> Unit): BaseEventListener<T> {
        val eventListener = object : BaseEventListener<T>(eventClass) {
            override fun priority(): Int = priority

            override fun onEvent(detail: EventExtraDetail, event: T) = listener(detail, event)
        }
        eventListener.listen()
        return eventListener
    }

    /**
     * Registers the listener as is and returns nothing, so removal goes through removeListener
     * with the same instance. Unless it extends BaseEventListener, it dispatches at priority 0.
     */
    fun <T> addListener(eventClass: Class<T>, listener: EventListener<T>) {
        register(eventClass, listener)
    }

    inline fun <reified T : Any> addListener(priority: Int = 0, noinline listener: (T) -> Unit): BaseEventListener<T> =
        addListener(T::class.java, priority) { _, event -> listener(event) }

    fun <T> addSimpleListener(listeningEventClass: Class<T>, priority: Int = 0, listener: () -> Unit): BaseEventListener<T> =
        addListener(listeningEventClass, priority) { _, _ -> listener() }

    inline fun <reified T : Any> addSimpleListener(priority: Int = 0, noinline listener: () -> Unit): BaseEventListener<T> =
        addSimpleListener(T::class.java, priority, listener)

    /**
     * JvmName avoids a JVM signature clash with addSimpleListener(Class, Int, Function0), because
     * the receiver compiles to the same first parameter.
     */
    @JvmName("addSimpleListenerTo")
    fun <T> Class<T>.addSimpleListener(priority: Int = 0, listener: () -> Unit): BaseEventListener<T> =
        addSimpleListener(this, priority, listener)

    fun removeListener(listener: EventListener<*>) {
        listeners.values.forEach { it.remove(listener) }
    }

    /**
     * Removes every listener of the class and returns them, so they can be added back later.
     */
    fun <T> removeEvent(eventClass: Class<T>): Set<EventListener<T>> {
        // Returns an empty set when the class had no entry. The result is a copy, so later
        // registrations start a new list and don't touch it.
        val removed = listeners.remove(eventClass) ?: return emptySet()
        @Suppress("UNCHECKED_CAST")
        return removed.toSet() as Set<EventListener<T>>
    }

    /**
     * Dispatches the event on a pooled thread. The future completes when every listener has run.
     */
    fun <T : Any> emit(event: T): Future<*> {
        // Stored before the dispatch is queued, so getEvent with loadFromCache can see the event
        // before its listeners run. Listener exceptions are caught inside dispatch and do not fail
        // the Future.
        lastEvents[event.javaClass] = event
        return executor.submit { dispatch(event) }
    }

    /**
     * Dispatches the event on the calling thread and returns after every listener has run.
     */
    fun <T : Any> post(event: T) {
        // A slow listener blocks the caller until it returns.
        lastEvents[event.javaClass] = event
        dispatch(event)
    }

    /**
     * The latest event of the class as state, kept while the caller stays composed under the same
     * tag. With [loadFromCache] the state starts from the last event sent before.
     */
    @Composable
    inline fun <reified T : Any> getEvent(tag: String, loadFromCache: Boolean = false): State<T?> =
        getEvent(T::class.java, tag, loadFromCache)

    @PublishedApi
    @Composable
    internal fun <T : Any> getEvent(eventClass: Class<T>, tag: String, loadFromCache: Boolean): State<T?> {
        // A new tag gives a fresh state, reloaded from the cache or set to null. Class.cast passes
        // null through, so an empty cache yields null.
        val state = remember(tag) {
            mutableStateOf(if (loadFromCache) eventClass.cast(lastEvents[eventClass]) else null)
        }
        DisposableEffect(tag) {
            // Writes state.value from whichever thread dispatches. Because the effect is keyed on
            // tag, a tag change unlistens the old listener and registers a new one.
            val listener = addListener(eventClass) { _, event -> state.value = event }
            onDispose { listener.unlisten() }
        }
        return state
    }

    private fun dispatch(event: Any) {
        // Returns at once when the class has no entry. sortedBy is stable, so equal priorities
        // keep registration order; priorities 5, -1, 0 run as -1, 0, 5.
        val eventListeners = listeners[event.javaClass]?.sortedBy { priorityOf(it) } ?: return
        val time = LocalDateTime.now()
        // Grows only after a listener returns normally: if the second of three throws, the third
        // sees 1.
        var consumedCount = 0
        for (listener in eventListeners) {
            try {
                @Suppress("UNCHECKED_CAST")
                (listener as EventListener<Any>).onEvent(EventExtraDetail(time, consumedCount), event)
                consumedCount++
            } catch (e: Exception) {
                log.error("event listener failed: {}", event.javaClass.name, e)
            }
        }
    }

    /**
     * Plain EventListener implementations count as 0.
     */
    private fun priorityOf(listener: EventListener<*>): Int = (listener as? BaseEventListener<*>)?.priority() ?: 0
}
