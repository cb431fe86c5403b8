/*
 * Shows a plugin's description inside a lazy list item. When a store plugin is selected and the
 * user is activated, it asks the server for that plugin's description and builds a
 * PluginSpecification from the store listing fields. Otherwise it loads the built-in plugin's
 * local description file. Both paths end in PluginInfoViewer, which receives the spec, the content
 * and its format.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import cn.hutool.http.HttpRequest
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.store.PluginStore.PluginInfo
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Jackson

/**
 * 插件描述内容.
 *
 * @property selectedPlugin 正在选择的插件.
 * @constructor 创建插件描述内容.
 */
internal class PluginDescriptionViewerContent(private val selectedPlugin: PluginInfo?) {
    /**
     * 内容.
     *
     */
    @Composable
    fun LazyItemScope.Content() {
        // The remote path needs both a selected plugin and an activated account; if either is
        // missing, the built-in plugin's description is shown instead.
        if (selectedPlugin != null && UserInfos.isActivated()) {
            // Fetched off the UI thread once per selected plugin; until the reply comes, the viewer
            // gets null content and type.
            val responseVo by produceState<PluginStore.PluginDescriptionVo?>(null, selectedPlugin.pluginId) {
                // The producer block only hands the work to AsyncTasks, and value is assigned
                // inside that task, so the state changes whenever the request finishes.
                AsyncTasks.execute {
                    val params = mapOf("id" to selectedPlugin.pluginId)
                    // 拼接查询参数
                    val query = StringBuilder()
                    // The first pair gets '?' and each later pair gets '&', so the single id pair,
                    // e.g. id=abc, becomes ?id=abc.
                    var sep = '?'
                    params.forEach { (k, v) ->
                        query.append(sep).append(k).append("=").append(v)
                        sep = '&'
                    }
                    val request = HttpRequest.get(HttpRequests.host + "/plugin/description" + query)
                    request.headerMap(HttpRequests.getHeaders(), true)
                    request.timeout(10000)
                    val response = request.execute()
                    // Any status other than 200 yields null, so the viewer keeps getting no
                    // content. On 200 the reply's data field is unwrapped from its envelope before
                    // it is mapped to PluginDescriptionVo.
                    value = if (response.status == 200) {
                        val node = Jackson.jsonMapper.readTree(response.body())
                        Jackson.jsonMapper.readValue(
                            Jackson.jsonMapper.treeAsTokens(node.get("data")),
                            PluginDescriptionVoTypeRef()
                        )
                    } else null
                }
            }
            // The spec holds only what the store listing provides, and its version is the latest
            // published one rather than any installed version.
            val specification = PluginSpecification()
            specification.id = selectedPlugin.pluginId
            specification.name = selectedPlugin.name
            specification.names = selectedPlugin.names
            specification.homepage = selectedPlugin.homepage
            specification.version = selectedPlugin.latestVersion
            val pluginOwner = PluginSpecification.Vendor()
            pluginOwner.name = selectedPlugin.ownerName
            pluginOwner.homepage = selectedPlugin.ownerHomepage
            pluginOwner.email = selectedPlugin.ownerEmail
            specification.owner = pluginOwner
            PluginInfoViewer(specification, responseVo?.content, responseVo?.type)
        } else {
            // If the built-in plugin is not found, nothing is rendered.
            val plugin = Plugins.getInfo("top.myrest.myflow.builtin")
            if (plugin != null) {
                // The pair's first element is used as the format and its second as the content,
                // hence the reversed order below.
                val description = findAvailableLanguage(plugin.path, "description_", "md")
                val pluginContent = description.second
                val pluginFormat = description.first
                PluginInfoViewer(plugin.specification, pluginContent, pluginFormat)
            }
        }
    }
}
