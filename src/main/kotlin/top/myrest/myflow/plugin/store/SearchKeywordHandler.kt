/*
 * Keyword search handler that stores the keyword, rewinds paging and reruns the search into
 * results.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.runtime.snapshots.SnapshotStateList
import top.myrest.myflow.plugin.store.PluginStore.PluginInfo

/**
 * 处理关键词搜索.
 *
 * @property store 存放上下文状态的对象.
 * @property results 搜索结果.
 * @constructor 创建处理关键词搜索.
 */
internal class SearchKeywordHandler(
    private val store: PluginStore,
    private val results: SnapshotStateList<PluginInfo>
) : (String) -> Unit {
    override fun invoke(it: String) {
        store.keywordRef.set(it)
        // A new keyword restarts from the first page.
        store.pageRef.set(0)
        store.searchPlugins(results)
    }
}
