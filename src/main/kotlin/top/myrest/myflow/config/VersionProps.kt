/*
 * Parses the bundled version.yml classpath resource into an immutable data class with Jackson's
 * YAML mapper. Each call to read parses the resource anew and returns a new instance.
 */
package top.myrest.myflow.config

import cn.hutool.core.io.resource.ResourceUtil
import top.myrest.myflow.util.Jackson

/**
 * Facts about this build, read from the `version.yml` resource.
 *
 * @param datetime build time, `yyyy-MM-dd HH:mm:ss`
 * @param host base url of the server the app talks to
 * @param lowestBuild oldest build whose plugins still run on this one
 */
data class VersionProps(
    val version: String,
    val buildNumber: Int,
    val datetime: String,
    val host: String,
    val lowestBuild: Int,
) {
    companion object {
        fun read(): VersionProps = Jackson.yamlMapper.readValue(ResourceUtil.readUtf8Str("version.yml"), VersionProps::class.java)
    }
}
