/*
 * Runs one embedded Netty server that hosts the HTTP modules plugins declare, each entry a class
 * name and static method name joined by the last dot. startHttpServer collects entries from
 * enabled plugin info and skips startup when there are none. Otherwise it builds the server once
 * and installs WebSockets and JSON negotiation. It then invokes each module against the
 * Application, with that plugin's class loader set as the context loader. The engine is stopped
 * when AppBeforeExitEvent fires.
 */
package top.myrest.myflow.http

import cn.hutool.core.util.ReflectUtil
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.Plugins

object HttpServices {

    private val log = LoggerFactory.getLogger(HttpServices::class.java)

    /**
     * Null until the first start; a later call with modules present then does nothing.
     */
    private var httpEngine: ApplicationEngine? = null

    fun startHttpServer() {
        val httpModules = Plugins.listPluginInfo(true)
            .filter { it.specification.httpModules.isNotEmpty() }
            .map {
                // Keeps the plugin id beside its entries so the module block can look up that
                // plugin's class loader.
                it.specification.id to it.specification.httpModules
            }
        if (httpModules.isEmpty()) {
            log.info("no http module found")
            return
        }
        if (httpEngine == null) {
            httpEngine = embeddedServer(
                Netty,
                port = AppInfo.runtimeProps.httpPort,
                watchPaths = emptyList(),
                configure = {},
                module = {
                    install(WebSockets) {
                        contentConverter = KotlinxWebsocketSerializationConverter(Json.Default)
                    }
                    install(ContentNegotiation) {
                        json()
                    }
                    // 通过反射注册各插件声明的 http 模块
                    httpModules.forEach { (pluginId, methods) ->
                        val pluginInfo = Plugins.getInfo(pluginId)
                        // A plugin whose info is no longer found falls back to the action window's
                        // loader.
                        val pluginCL = pluginInfo?.classLoader ?: AppInfo.actionWindowLoader
                        // Set before the entries run so code that reads the context loader sees
                        // the plugin's classes; it is reset to the action window's loader after
                        // all plugins.
                        Thread.currentThread().contextClassLoader = pluginCL
                        methods.forEach { m ->
                            try {
                                // Example: top.myrest.myflow.http.HttpServices.helloModule splits
                                // into class top.myrest.myflow.http.HttpServices and method
                                // helloModule.
                                val sepIdx = m.lastIndexOf(".")
                                val cname = m.substring(0, sepIdx)
                                // Passing true runs the class's static initializers before the
                                // method is looked up.
                                val c = Class.forName(cname, true, pluginCL)
                                val mname = m.substring(sepIdx + 1)
                                val method =
                                    ReflectUtil.getMethodByName(c, mname)
                                // The null receiver requires a static method taking the
                                // Application. A failure, including a class that cannot be loaded
                                // or an entry with no dot, is logged and the remaining modules
                                // still register.
                                method.invoke(null, this)
                                log.info("register http module: {}", m)
                            } catch (e: Exception) {
                                log.error("register http module[$m] error", e)
                            }
                        }
                    }
                    Thread.currentThread().contextClassLoader = AppInfo.actionWindowLoader
                }).start(false)
            // start(false) returns without blocking, so this listener is registered right away; it
            // stops the engine with zero grace period and timeout.
            EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
                httpEngine?.stop(0, 0)
            }
        }
    }

    @JvmStatic
    fun Application.helloModule() {
        routing {
            get("/hello") {
                call.respondText("Hello!")
            }
        }
    }

}
