package top.myrest.myflow.plugin.store

import com.fasterxml.jackson.core.type.TypeReference

/**
 * 解析插件描述的 typeRef.
 *
 * @constructor 创建解析插件描述的 typeRef.
 */
class PluginDescriptionVoTypeRef : TypeReference<PluginStore.PluginDescriptionVo>()
