package top.myrest.myflow.plugin.store

import com.fasterxml.jackson.core.type.TypeReference

import top.myrest.myflow.util.HttpRequests

/**
 * 解析分页数据的 typeRef.
 *
 * @constructor 创建解析分页数据的 typeRef.
 */
class PluginInfoPageTypeRef : TypeReference<HttpRequests.Page<PluginStore.PluginInfo>>()
