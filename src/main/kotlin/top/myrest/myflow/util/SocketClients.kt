package top.myrest.myflow.util

import cn.hutool.core.net.URLDecoder
import cn.hutool.core.net.URLEncodeUtil
import cn.hutool.core.thread.ThreadUtil
import cn.hutool.core.util.RandomUtil
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory
import top.myrest.myflow.ExternalService
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.CallNativeEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail

class SocketClients(token: String, port: Int): Runnable, ExternalService {

    private val log = LoggerFactory.getLogger(SocketClients::class.java)

    /**
     * A single thread runs the reader loop in run(); its error handler logs the error and exits
     * the process with status 0.
     */
    private val socketThread = Executors.newSingleThreadExecutor { r ->
        Threads.newThread("client", r) { _, e ->
            log.error("connection encounter error", e)
            exitProcess(0)
        }
    }

    /**
     * Filled by the reader thread and drained by callers of sendMessage, so it must be a
     * concurrent map.
     */
    private val messages = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * The socket connects in the constructor, so a failed connection makes the constructor throw.
     */
    private val client = AtomicReference<Socket>(Socket("127.0.0.1", port))

    init {
        client.get().keepAlive = true
        // the token is sent without being logged
        writeData(token, false)
        // The reader starts only after the token line is written, so the token is always the first
        // line on the stream.
        socketThread.execute(this)
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            socketThread.shutdownNow()
            client.get().close()
        }
        // When no reply arrives, sendMessage returns an empty map and event.results stays
        // unchanged.
        EventBus.addListener(CallNativeEvent::class.java) { _: EventExtraDetail, event: CallNativeEvent ->
            val results = sendMessage(event.method, event.params)
            event.results.putAll(results)
        }
    }

    override fun run() {
        val input = client.get().getInputStream()
        val bytes = ByteArray(64)
        val sb = StringBuilder()
        var len = 0
        // End of stream means the peer is gone, so the process exits. Only the bytes of this read
        // are taken, and every message in them is handled; a partial one waits for the next read.
        while (input.read(bytes).also { len = it } > -1) {
            for (b in bytes.copyOf(len)) {
                // Each byte becomes one char by itself, which works because URL-encoded text is
                // ASCII; whitespace, such as the newline from writeData, marks the end of a
                // message.
                val c = b.toInt().toChar()
                if (!c.isWhitespace()) {
                    sb.append(c)
                    continue
                }
                val message = URLDecoder.decode(sb.toString().trim(), Charsets.UTF_8)
                log.info("read message: {}", message)
                sb.clear()
                // "reqId=ab12&x=1" becomes {reqId=ab12, x=1}, a value keeps any '=' after the first,
                // and a pair without '=' maps to itself.
                val map = message.split('&').associate { it.split('=', limit = 2).let { (it.firstOrNull()?: "") to (it.lastOrNull()?: "") } }
                // A message without a reqId is filed under a random 8-character key.
                messages[map["reqId"]?: RandomUtil.randomString(8)] = map
            }
        }
        log.error("connection closed")
        exitProcess(0)
    }

    override fun sendMessage(method: String, params: Map<String, String>) =
        sendMessage(method, params, true)

    /**
     * With await on, it waits for a reply with the same reqId; with it off, it returns an empty
     * map at once.
     */
    private fun sendMessage(method: String, params: Map<String, String>, await: Boolean): Map<String, String> {
        val reqId = RandomUtil.randomString(8)
        val sb =  StringBuilder().append("method=$method&reqId=$reqId")
        for ((k, v) in params) {
            sb.append('&').append("$k=$v")
        }
        writeData(sb.toString())
        if (await) {
            // 0..100 gives 101 sleeps of 10 ms, so it waits about 1 s at most and returns as soon
            // as the reply is stored.
            for (i in 0..100) {
                ThreadUtil.sleep(10)
                return messages.remove(reqId)?: continue
            }
        }
        return emptyMap()
    }

    private fun writeData(data: String, logging: Boolean = true) {
        val out = client.get().getOutputStream()
        // Encoding leaves no raw whitespace in the line, so the trailing newline is its only
        // delimiter.
        val message = URLEncodeUtil.encode(data)
        if (logging) log.info("send message: {}", message)
        out.write(message.toByteArray(Charsets.UTF_8))
        out.write('\n'.code)
        out.flush()
    }

}
