/*
 * Lazily creates each sync service by reflection, using the class loader of the plugin that
 * declares it, and caches it in a concurrent map by class name. init starts the services enabled
 * in runtimeProps, and the settings page calls getService and stopService as the user toggles
 * them.
 */
package top.myrest.myflow.data

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.initClass

/**
 * The data sync services of the loaded plugins, by class name, each created once on first use.
 */
object DataSyncServices {

    private val log = LoggerFactory.getLogger(DataSyncServices::class.java)

    private val services = ConcurrentHashMap<String, DataSyncService>()

    /**
     * Starts the services enabled in the settings.
     */
    fun init() {
        AppInfo.runtimeProps.enabledDataSyncServices.forEach {
            getService(it)?.start()
        }
    }

    /**
     * The service a loaded plugin declares under this class name, or null when none does.
     */
    fun getService(service: String): DataSyncService? {
        services[service]?.let { return it }
        // Only loaded plugins are searched. A name that no plugin declares returns null and is not
        // cached, so it is searched again on the next call.
        val pluginInfo = Plugins.listPluginInfo(true).firstOrNull { info ->
            info.specification.dataSyncServices.any { it.service == service }
        } ?: return null
        return try {
            val created = initClass<DataSyncService>(service, pluginInfo.classLoader ?: javaClass.classLoader)
            // If another thread cached an instance first, that one is returned and the new one is
            // discarded, so callers share one instance per name.
            services.putIfAbsent(service, created) ?: created
        } catch (e: Throwable) {
            log.error("init data sync service error: {}", service, e)
            null
        }
    }

    fun stopService(service: String) {
        // A service never created is not stopped. A stopped instance stays cached, so a later
        // getService returns the same object to start again.
        services[service]?.stop()
    }
}
