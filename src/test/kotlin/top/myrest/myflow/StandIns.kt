/*
 * A test helper that launches the Java source programs under stubs/ as child processes on loopback
 * ports and connects the app to them. Each process gets a free port, writes its output to a log in
 * logDir, and is waited on until its port accepts connections. pointHostAt swaps the thread's
 * context class loader so that version.yml resolves to a rewritten copy, and it returns the
 * previous loader so a caller can put it back.
 */
package top.myrest.myflow

import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.test.assertTrue
import top.myrest.myflow.util.SocketClients

/**
 * Starts the stand-ins of stubs/ as processes on loopback, for tests that talk to them.
 */
internal class StandIns(private val logDir: File) {

    val loopback: InetAddress = InetAddress.getLoopbackAddress()

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed again at once and only
     * the number is kept.
     */
    fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Runs `java <args>` with its output in a log file of [logDir].
     */
    fun java(vararg args: String): Process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, *args)
        .redirectErrorStream(true).redirectOutput(File(logDir, "${args[0].substringAfter('/')}.log")).start()

    fun awaitPort(process: Process, port: Int) {
        // Retries every 200 ms for up to 60 s, each attempt timing out after 500 ms; the assertion
        // fails early once the process has died.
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

    /**
     * Points the `host` of version.yml at the vendor stand-in on [port] of loopback: the thread's
     * context class loader hands out a copy with that host. Returns the host and the loader it replaced.
     */
    fun pointHostAt(port: Int): Pair<String, ClassLoader> {
        val host = "http://${loopback.hostAddress}:$port"
        val versionFile = File(logDir, "version.yml")
        // (?m) makes ^ and $ match at each line, so only the host line is replaced.
        versionFile.writeText(ResourceUtil.readUtf8Str("version.yml").replace(Regex("(?m)^host:.*$"), "host: $host"))
        val previous = Thread.currentThread().contextClassLoader
        Thread.currentThread().contextClassLoader = object : ClassLoader(previous) {
            // Only version.yml is redirected; every other lookup goes to the previous loader.
            override fun getResource(name: String): URL? = if (name == "version.yml") versionFile.toURI().toURL() else super.getResource(name)
        }
        return host to previous
    }

    /**
     * Starts the native companion stand-in with [token] and connects the app to it. The client ends
     * the JVM when its companion goes away, so the companion is stopped only when the JVM ends.
     */
    fun connectCompanion(token: String) {
        val port = freePort()
        val companion = java("stubs/NativeCompanion.java", "$port", token)
        // Registered before waiting, so the process is destroyed when the JVM exits even if
        // awaitPort fails.
        Runtime.getRuntime().addShutdownHook(Thread { companion.destroy() })
        awaitPort(companion, port)
        // Assigns the shared externalService only once the companion's port accepts connections.
        externalService = SocketClients(token, port)
    }
}
