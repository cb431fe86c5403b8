/*
 * Fills the %plugin log field from the pluginId MDC entry, or app when absent.
 */
package top.myrest.myflow.logback

import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

class PluginConverter : ClassicConverter() {
    override fun convert(event: ILoggingEvent): String =
        event.mdcPropertyMap["pluginId"] ?: "app"
}
