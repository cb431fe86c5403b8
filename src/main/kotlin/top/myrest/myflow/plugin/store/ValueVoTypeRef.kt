package top.myrest.myflow.plugin.store

import com.fasterxml.jackson.core.type.TypeReference

import top.myrest.myflow.util.HttpRequests

/**
 * 解析单值.
 *
 * @constructor 创建解析单值.
 */
class ValueVoTypeRef : TypeReference<HttpRequests.ValueVo>()
