package top.myrest.myflow.util

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The client against a peer that is this test. The client ends the JVM when its peer goes away,
 * so the peer's socket stays open.
 */
class SocketClientsTest {

    @Test
    fun `two replies in one read, the second split over two reads, both reach their callers`() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val client = SocketClients("t0ken", server.localPort)
        val peer = server.accept()
        val lines = peer.getInputStream().bufferedReader()
        lines.readLine()
        // each request is read before the next is sent, so the two lines can't interleave
        val first = AsyncTasks.submit { client.sendMessage("a", emptyMap()) }
        val firstLine = lines.readLine()
        val second = AsyncTasks.submit { client.sendMessage("b", emptyMap()) }
        val reqIds = listOf(firstLine, lines.readLine()).associate { it.substringAfter("method=").substringBefore('&') to it.substringAfter("reqId=") }
        val out = peer.getOutputStream()
        out.write("reqId=${reqIds["a"]}&v=1\nreqId=${reqIds["b"]}".toByteArray())
        out.flush()
        Thread.sleep(200)
        out.write("&v=2\n".toByteArray())
        out.flush()
        assertEquals(mapOf("reqId" to reqIds["a"], "v" to "1"), first.get(5, TimeUnit.SECONDS))
        assertEquals(mapOf("reqId" to reqIds["b"], "v" to "2"), second.get(5, TimeUnit.SECONDS))
    }
}
