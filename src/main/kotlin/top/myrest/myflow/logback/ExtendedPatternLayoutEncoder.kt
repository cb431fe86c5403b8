/*
 * Registers the pid, loader and plugin conversion words in the shared default converter map before
 * the encoder starts, so that logback patterns can use them.
 */
package top.myrest.myflow.logback

import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.encoder.PatternLayoutEncoder

/**
 * 这是自定义的日志结构类，这里为了记录 pid
 *
 */
open class ExtendedPatternLayoutEncoder : PatternLayoutEncoder() {
    override fun start() {
        PatternLayout.DEFAULT_CONVERTER_MAP.apply {
            this["pid"] = PidConverter::class.java.name
            this["loader"] = ClassLoadConverter::class.java.name
            this["plugin"] = PluginConverter::class.java.name
        }
        super.start()
    }
}
