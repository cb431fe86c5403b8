/*
 * Jackson type token for reading a list of PluginLatestVersionVo from JSON.
 */
package top.myrest.myflow.plugin

import com.fasterxml.jackson.core.type.TypeReference

class PluginStateSettingVersions : TypeReference<List<PluginLatestVersionVo>>()
