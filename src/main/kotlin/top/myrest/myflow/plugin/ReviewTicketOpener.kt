/*
 * Asks the host for a review ticket for one plugin and, when a non-blank ticket comes back, opens
 * the store review page with that ticket in the desktop browser.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.swing.DesktopUtil
import cn.hutool.http.HttpRequest

import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.Jackson

// Fetches a review ticket for the plugin and opens its store review page when one is returned
internal class ReviewTicketOpener(
    private val info: ParsedPluginInfo
) : () -> Unit {
    override fun invoke() {
        val api = "/plugin/review/ticket"
        val params = mapOf("pluginId" to info.specification.id)
        val sb = StringBuilder()
        // The first pair gets '?' and any later pair gets '&', so the single pluginId pair yields
        // "?pluginId=<id>".
        var sep = '?'
        for ((k, v) in params) {
            sb.append(sep).append(k).append("=").append(v)
            sep = '&'
        }
        val request = HttpRequest.get("${HttpRequests.host}${api}$sb")
        request.headerMap(HttpRequests.getHeaders(), true)
        request.timeout(10000)
        val resp = request.execute()
        // Any status other than 200 leaves vo null, so no page opens.
        val vo = if (resp.status == 200) {
            val reader = Jackson.jsonMapper
            val json = reader.readTree(resp.body())
            // Only the "data" field is bound to ValueVo; the rest of the reply is ignored.
            val dataNode = json["data"]
            val tokens = reader.treeAsTokens(dataNode)
            reader.readValue(tokens, HttpRequests.ValueVo::class.java)
        } else {
            null
        }
        // A null vo or null value becomes empty, which the blank check below skips.
        val ticket = vo?.value ?: ""
        if (ticket.isNotBlank()) {
            DesktopUtil.browse("${HttpRequests.host}/store/plugin?id=${info.specification.id}&content=review&ticket=${ticket}")
        }
    }
}
