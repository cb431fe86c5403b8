/*
 * Jackson type token for reading an HttpRequests.ValueVo from JSON.
 */
package top.myrest.myflow.plugin

import com.fasterxml.jackson.core.type.TypeReference

import top.myrest.myflow.util.HttpRequests

class PluginStateSettingHttpValue : TypeReference<HttpRequests.ValueVo>()
