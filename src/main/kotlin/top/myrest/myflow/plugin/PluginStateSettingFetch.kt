/*
 * Queries the server's plugin version list for one plugin id. It then writes the matching entry,
 * or null, into the given Compose state.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.MutableState

import cn.hutool.http.HttpRequest

import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Jackson

/**
 * 插件拉取
 */
class PluginStateSettingFetch(
    private val info: ParsedPluginInfo,
    private val latestVersion: MutableState<PluginLatestVersionVo?>
)
{
    /**
     * 拉取
     */
    suspend operator fun invoke()
    {
        AsyncTasks.execute {

            val api = "/plugin/versions"
            val params = mapOf("pluginIds" to info.specification.id)

            // 拼接查询参数
            val query = StringBuilder()
            // The first pair gets '?' and later pairs get '&'. With the single pluginIds entry,
            // the URL ends in ?pluginIds=<id>.
            var sep = '?'
            params.forEach { (k, v) ->

                query.append(sep).append(k).append("=").append(v)
                sep = '&'
            }

            val request = HttpRequest.get(HttpRequests.host + api + query)
            request.headerMap(HttpRequests.getHeaders(), true)
            request.timeout(10000)

            val response = request.execute()
            // Any status other than 200 gives null, which clears the stored version.
            val versionList = if(response.status == 200)
            {
                val node = Jackson.jsonMapper.readTree(response.body())
                // The body's data field is read as a list of version objects.
                Jackson.jsonMapper.readValue(Jackson.jsonMapper.treeAsTokens(node.get("data")), PluginStateSettingVersions())
            }
            else null
            // Keeps only the entry for this plugin; no match also gives null.
            val version = versionList?.find { it.pluginId == info.specification.id }

            latestVersion.value = version
        }
    }
}
