package top.myrest.myflow.logback

import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent
import top.myrest.myflow.AppInfo

/**
 * 这是打印 PID 的转换器，在 logback.xml 中可用 %pid 指代
 *
 */
class PidConverter : ClassicConverter() {
    /**
     * Read once per converter, since the pid stays fixed while the process runs.
     */
    private val pid = AppInfo.currPid.toString()
    override fun convert(event: ILoggingEvent?): String = pid
}
