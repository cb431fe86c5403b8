package top.myrest.myflow

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.assertTrue

/**
 * Starts the stand-ins of stubs/ as processes on loopback, for tests that talk to them.
 */
internal class StandIns(private val logDir: File) {

    val loopback: InetAddress = InetAddress.getLoopbackAddress()

    fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Runs `java <args>` with its output in a log file of [logDir].
     */
    fun java(vararg args: String): Process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, *args)
        .redirectErrorStream(true).redirectOutput(File(logDir, "${args[0].substringAfter('/')}.log")).start()

    fun awaitPort(process: Process, port: Int) {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket().use { it.connect(InetSocketAddress(loopback, port), 500) }
                return
            } catch (e: Exception) {
                assertTrue(process.isAlive && System.currentTimeMillis() < deadline, "${process.info()} did not start")
                Thread.sleep(200)
            }
        }
    }
}
