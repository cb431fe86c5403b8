/*
 * Keeps the user's trial and license state in a shared atomic reference, filled from a user info
 * endpoint and updated by binding license codes. requestInfo fetches in the background behind a
 * three-second throttle. activate posts synchronously and merges the returned expiry and short
 * code into the cached info. The two activation checks read only the cache, and isActivated starts
 * a refresh when its check fails.
 */
package top.myrest.myflow.account

import cn.hutool.http.ContentType
import cn.hutool.http.HttpRequest
import com.fasterxml.jackson.core.type.TypeReference
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Jackson

object UserInfos {

    data class UserInfo(
        val openId: String,
        val trialExpireAt: Long,
        val licenseExpireAt: Long,
        val licenseShortCode: String,
    )

    data class LicenseBindVo(
        val shortCode: String,
        val expireAt: Long
    )

    /**
     * Null until a fetch or a bind succeeds; every reader treats null as not activated.
     */
    internal val userInfoRef = AtomicReference<UserInfo?>(null)

    /**
     * Milliseconds of the last request start or finish; the initial 0 lets the first call through.
     */
    private val previousReqAt = AtomicLong(0L)

    private val space = Duration.ofSeconds(3).toMillis()

    internal fun requestInfo(onUpdated: ((UserInfo?) -> Unit)?) {
        // 三秒内只允许一次调用
        val now = System.currentTimeMillis()
        if (previousReqAt.get() + space > now) {
            // A throttled caller gets null at once on its own thread, the same value a failed
            // fetch delivers.
            onUpdated?.invoke(null)
        } else {
            // Stamped before the async work starts, so calls arriving while this fetch runs are
            // also rejected.
            previousReqAt.set(now)
            AsyncTasks.execute {
                val api = "/user/info"
                val params = emptyMap<String, Any?>()
                // append query parameters to the url
                val sb = StringBuilder()
                // The first pair gets '?' and later ones '&'; with the empty map the URL stays
                // bare.
                var sep = '?'
                params.forEach { (k, v) ->
                    sb.append(sep).append(k).append("=").append(v)
                    sep = '&'
                }
                val request = HttpRequest.get(HttpRequests.host + api + sb)
                request.headerMap(HttpRequests.getHeaders(), true)
                request.timeout(10000)
                val response = request.execute()
                val info = if (response.status == 200) {
                    val jsonNode = Jackson.jsonMapper.readTree(response.body())
                    val dataJson = jsonNode["data"]
                    Jackson.jsonMapper.readValue(Jackson.jsonMapper.treeAsTokens(dataJson), object : TypeReference<UserInfo>() {})
                } else null
                // Restamped on completion, so the three-second window also counts from when the
                // response arrived.
                previousReqAt.set(System.currentTimeMillis())
                // A failed fetch keeps whatever info was cached before.
                if (info != null) {
                    userInfoRef.set(info)
                }
                onUpdated?.invoke(info)
            }
        }
    }

    /**
     * Blocks the calling thread for up to the 10-second timeout; a code that is not exactly 64
     * characters returns false with no request.
     */
    internal fun activate(license: String) : Boolean {
        if (license.length == 64) {
            val api = "/license/bind"
            val body = mapOf(
                "license" to license
            )
            val request = HttpRequest.post(HttpRequests.host + api)
            request.body(Jackson.toJsonString(body), ContentType.JSON.value)
            request.headerMap(HttpRequests.getHeaders(), true)
            request.timeout(10000)
            val response = request.execute()
            val vo = if (response.status == 200) {
                val jsonNode = Jackson.jsonMapper.readTree(response.body())
                val dataJson = jsonNode["data"]
                Jackson.jsonMapper.readValue(Jackson.jsonMapper.treeAsTokens(dataJson), object : TypeReference<LicenseBindVo>() {})
            } else null
            if (vo != null) {
                // With nothing cached, the placeholder has trial expiry 0, so any future license
                // expiry makes hasActivatedLicense true.
                val info = userInfoRef.get() ?: UserInfo("", 0L, 0L, "")
                userInfoRef.set(info.copy(
                    licenseExpireAt = vo.expireAt,
                    licenseShortCode = vo.shortCode
                ))
                return true
            }
        }
        return false
    }

    internal fun hasActivatedLicense(): Boolean {
        val info = userInfoRef.get()
        // The license must outlast the trial: trial 1000, license 900 and now 500 gives false.
        return info != null && info.licenseExpireAt > info.trialExpireAt && System.currentTimeMillis() < info.licenseExpireAt
    }

    internal fun isActivated() : Boolean {
        val info = userInfoRef.get()
        // Either expiry in the future is enough: trial 500, license 2000 and now 1000 gives true.
        val res = info != null && System.currentTimeMillis() < maxOf(info.trialExpireAt, info.licenseExpireAt)
        if (!res) {
            // This refresh can be throttled, and the result returned here does not wait for it.
            requestInfo(null)
        }
        return res
    }

    internal fun activeFromAction(licenseCode: String) : List<ActionResult> {
        val inputTitle = AppInfo.currLanguageBundle.shared.activate + AppInfo.currLanguageBundle.wordSep + AppInfo.currLanguageBundle.appName
        // Only the subtitle depends on this; the callback still calls activate, which rejects
        // other lengths.
        val usable = licenseCode.length == 64
        return listOf(
            ActionResult(
                actionId = "",
                title = listOf(getPlain(inputTitle)),
                subtitle = if (usable) licenseCode else AppInfo.currLanguageBundle.inputLicense,
                result = licenseCode,
                callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST) {
                    // Trimming first means surrounding spaces do not break the 64-character check.
                    val code = it?.toString()?.trim() ?: ""
                    val sc = activate(code)
                    if (sc) {
                        requestInfo(null)
                    }
                }
            )
        )
    }

}
