/*
 * Starts a download of the latest version held in the state, if there is one. The state is then
 * cleared either way.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.MutableState

/**
 * 插件下载
 */
class PluginStateSettingDownload(
    private val latestVersion: MutableState<PluginLatestVersionVo?>
) : () -> Unit
{
    override fun invoke()
    {
        latestVersion.value?.let {

            downloadLatest(it.id, it.zipKey, it.target)
        }

        latestVersion.value = null
    }
}
