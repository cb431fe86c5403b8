/*
 * Builds a lazily computed record of this machine: a hardware id and model from OSHI, the OS name
 * and version from Platforms, and a client id obtained by sending those values to externalService
 * as a "clientId" message. Only letters and digits are kept in the id, the model parts and the OS
 * name. The remote lookup runs on first access to deviceInfo, and a null or blank reply ends the
 * process.
 */
package top.myrest.myflow.util

import cn.hutool.system.oshi.OshiUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.externalService
import kotlin.system.exitProcess

/**
 * 设备基本信息
 */
object Devices {
    private val log: Logger = LoggerFactory.getLogger(Devices::class.java)
    
    
    /**
     * 当前设备基本信息
     */
    val deviceInfo by lazy {
        val deviceId = getDeviceId()
        val (osName, osVersion) = Platforms.platformInfo.let {
            it.osName.nonNullValue.onlyLetterAndDigit() to it.osVersion.nonNullValue
        }
        val (deviceName, deviceVersion) = getDeviceModelInfo()
        // A missing "clientId" entry gives null, while a non-String value would throw
        // ClassCastException.
        val clientId = externalService.sendMessage(
            "clientId", mapOf(
                "deviceId" to deviceId, "deviceName" to deviceName, "deviceVersion" to deviceVersion, "osName" to osName,
            )
        )["clientId"] as String?

        if (clientId.isNullOrBlank()) {
            log.error("get client id error")
            // The process ends here, so any code reading deviceInfo always gets a non-blank client
            // id.
            exitProcess(0)
        }

        DeviceInfo(
            id = deviceId,
            name = deviceName,
            version = deviceVersion,
            osName = osName,
            osVersion = osVersion,
            clientId = clientId
        )
    }
    
    /**
     * 获取设备 id
     *
     * @return [String]
     */
    private fun getDeviceId(): String {
        return OshiUtil.getSystem().hardwareUUID.filter(Char::isLetterOrDigit)
    }

    /**
     * 获取设备名称和版本
     * 
     * @return [Pair]
     */
    private fun getDeviceModelInfo(): Pair<String, String> {
        val model = OshiUtil.getSystem().model

        // Takes the model up to its first whitespace, e.g. "Foo X1 2" gives name "Foo".
        val name = buildString {
            for (c in model) {
                if (c.isWhitespace()) {
                    break
                }
                append(c)
            }
        }

        val deviceName = name.onlyLetterAndDigit().ifBlank { "Unknown" }
        // This works because name is always a prefix of model, so "Foo X1 2" leaves " X1 2",
        // filtered to "X12".
        val deviceVersion = model.substring(name.length).onlyLetterAndDigit().ifBlank { "Unknown" }
        
        return deviceName to deviceVersion
    }

    /**
     * 只保留字母和数字
     * 
     * @receiver [String]
     * @return [String]
     */
    private fun String.onlyLetterAndDigit(): String = filter { it.isLetterOrDigit() }
}
