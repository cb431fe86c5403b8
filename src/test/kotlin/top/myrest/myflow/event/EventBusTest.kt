/*
 * Checks EventBus delivery. Listeners run in priority order, and each sees how many earlier
 * listeners consumed the event. A throwing listener does not stop the rest. Listening twice
 * delivers once, and an unlistened listener gets nothing. post runs listeners on the caller's
 * thread while emit does not. The bus is global, so each test unlistens everything it added.
 */
package top.myrest.myflow.event

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class EventBusTest {

    /**
     * Each test has its own event class, so listeners left from one test never receive another
     * test's events.
     */
    private class OrderEvent : AppEvent

    private class PostEvent : AppEvent

    private class UnlistenEvent : AppEvent

    @Test
    fun listenersRunByPriorityAndCountConsumption() {
        val calls = CopyOnWriteArrayList<Pair<String, Int>>()
        // Int.MAX_VALUE is the highest priority here, and this listener runs last; lower values
        // run earlier.
        val last = EventBus.addListener(OrderEvent::class.java, Int.MAX_VALUE) { detail, _ -> calls.add("last" to detail.consumedCount) }
        val plain = EventBus.addListener(OrderEvent::class.java) { detail, _ -> calls.add("plain" to detail.consumedCount) }
        val failing = EventBus.addListener(OrderEvent::class.java, 5) { _, _ -> throw IllegalStateException("fails") }
        val first = object : BaseEventListener<OrderEvent>(OrderEvent::class.java) {
            override fun priority(): Int = -1

            override fun onEvent(detail: EventExtraDetail, event: OrderEvent) {
                calls.add("first" to detail.consumedCount)
            }
        }
        first.listen()
        // listening twice does not deliver twice
        first.listen()

        // emit returns a future; waiting on it for up to 3 s makes the calls list complete before
        // checking.
        EventBus.emit(OrderEvent()).get(3, TimeUnit.SECONDS)

        // the failing listener is not counted as having consumed the event
        assertEquals(listOf("first" to 0, "plain" to 1, "last" to 2), calls.toList())
        listOf(last, plain, failing, first).forEach { it.unlisten() }
    }

    @Test
    fun unlistenedListenerGetsNothing() {
        val calls = CopyOnWriteArrayList<String>()
        val kept = EventBus.addSimpleListener(UnlistenEvent::class.java) { calls.add("kept") }
        // The reified overload takes the event class from the type argument.
        val removed = EventBus.addSimpleListener<UnlistenEvent> { calls.add("removed") }
        removed.unlisten()

        EventBus.emit(UnlistenEvent()).get(3, TimeUnit.SECONDS)

        assertEquals(listOf("kept"), calls.toList())
        kept.unlisten()
    }

    @Test
    fun postDeliversOnTheCallingThreadAndEmitDoesNot() {
        val threads = CopyOnWriteArrayList<Thread>()
        val listener = EventBus.addListener<PostEvent> { threads.add(Thread.currentThread()) }

        // post has returned only after the listener ran, so the list can be checked at once.
        EventBus.post(PostEvent())
        assertEquals(1, threads.size)
        assertSame(Thread.currentThread(), threads[0])

        EventBus.emit(PostEvent()).get(3, TimeUnit.SECONDS)
        assertEquals(2, threads.size)
        // emit delivered on some thread other than the test's.
        assertTrue(threads[1] !== Thread.currentThread())
        listener.unlisten()
    }
}
