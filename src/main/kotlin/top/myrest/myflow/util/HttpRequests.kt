/*
 * Sends JSON requests to the configured host and returns the "data" field of a 200 response as the
 * caller's type, or null for any other status. post and get only build the URL and body, and
 * checkUpdate builds its own post. All three then go through request, which adds the headers from
 * getHeaders and parses the reply.
 */
package top.myrest.myflow.util

import cn.hutool.http.ContentType
import cn.hutool.http.HttpRequest
import com.fasterxml.jackson.module.kotlin.treeToValue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.data.SimpleDataEncryptor
import top.myrest.myflow.db.KeyValueRepo
import top.myrest.myflow.dev.DevProps

object HttpRequests {

    /**
     * Key under which the encrypted auth token is stored in KeyValueRepo; getHeaders decrypts it
     * into the Authorization header.
     */
    const val TOKEN_KEY = "myrest.token"
    
    /**
     * Published so the public inline post and get can still reach it after they are inlined into
     * callers.
     */
    @PublishedApi
    internal val host = AppInfo.versionProps.host

    internal fun checkUpdate(): String {
        // An osArch containing "arch" in any case is reported as ARM; anything else, including a
        // null value, is reported as AMD.
        val body = mapOf(
            "appVersion" to AppInfo.versionProps.version, "build" to AppInfo.versionProps.buildNumber, "name" to "MYFLOW",
            "os" to Platforms.currPlatform, "arch" to if (Platforms.platformInfo.osArch.value?.contains("arch", true) == true) "ARM" else "AMD"
        )

        val request = HttpRequest.post("${host}/app/latest").apply {
            body(Jackson.toJsonString(body), ContentType.JSON.value)
        }
        val vo = request<ValueVo>(request)
        // A non-200 status leaves vo null, which becomes an empty string here.
        return vo?.value ?: ""
    }

    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
    inline fun <reified T> post(api: String, body: Map<String, Any>): T? {
        val request = HttpRequest.post("${host}${api}").apply {
            body(Jackson.toJsonString(body), ContentType.JSON.value)
        }
        return request<T>(request)
    }

    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
    inline fun <reified T> get(api: String, params: Map<String, Any>): T? {
        val query = StringBuilder()
        // Separator for the next pair: '?' before the first and '&' after, so {a=1, b=2} gives
        // "?a=1&b=2" and an empty map adds nothing.
        var f = '?'

        params.forEach { (k, v) ->
            query.append(f).append(k).append("=").append(v)
            f = '&'
        }

        val request = HttpRequest.get("${host}${api}${query}")
        return request<T>(request)
    }

    // Sends the request with the client headers and reads the "data" field of a successful response.
    @PublishedApi
    internal inline fun <reified T> request(request: HttpRequest): T? {
        // The true flag lets these headers replace any of the same name already on the request.
        request.headerMap(getHeaders(), true)
        request.timeout(10_000)

        val response = request.execute()
        // Only status 200 is parsed; the top-level "data" node is converted to T, and jsonMapper
        // ignores fields that T does not declare.
        return if (response.status == 200) {
            val data = Jackson.jsonMapper.readTree(response.body()).get("data")
            Jackson.jsonMapper.treeToValue<T>(data)
        } else null
    }

    @PublishedApi
    internal fun getHeaders(): Map<String, String> {
        val deviceInfo = Devices.deviceInfo
        val encryptor = SimpleDataEncryptor()
        val token = encryptor.decrypt(KeyValueRepo.getString(TOKEN_KEY) ?: "")

        return mapOf("Client-Id" to deviceInfo.clientId, "Device-Id" to deviceInfo.id, "Device-Name" to deviceInfo.name,
            "Device-Version" to deviceInfo.version, "OS-Name" to deviceInfo.osName, "OS-Version" to deviceInfo.osVersion,
            "App-Name" to "MyFlow", "App-Version" to AppInfo.versionProps.version,
            "Language" to AppInfo.runtimeProps.language.name.lowercase(), "Authorization" to token)
    }

    data class Page<T>(
        val size: Int, val content: List<T>, val number: Int, val isFirst: Boolean,
        val isLast: Boolean, val numberOfElements: Int, val totalPages: Int, val totalElements: Int, val empty: Boolean
    )

    /**
     * Payload read by checkUpdate, whose value it returns unchanged.
     */
    data class ValueVo(val value: String)
}
