/*
 * Fills the %loader log field from the loaderName MDC entry, or app when absent.
 */
package top.myrest.myflow.logback

import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

/**
 * 类加载器的转换器
 *
 */
class ClassLoadConverter : ClassicConverter() {
    override fun convert(event: ILoggingEvent): String =
        event.mdcPropertyMap["loaderName"] ?: "app"
}
