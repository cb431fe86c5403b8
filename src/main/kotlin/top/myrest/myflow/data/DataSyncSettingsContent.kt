/*
 * Renders the data sync settings page. A combo chooses the encryption algorithm from all loaded
 * plugins' encryptors, and below it comes one checkbox per data sync service that each loaded
 * plugin declares. Choices take effect at once on AppInfo.runtimeProps and on the running
 * services; nothing here writes the settings file. Selection state is held in remembered Compose
 * state seeded from runtimeProps. The chosen encryptor's own settings, if it has any, appear in a
 * popup beside the combo.
 */
package top.myrest.myflow.data

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingCheckBox
import top.myrest.myflow.component.SettingCombo
import top.myrest.myflow.component.SettingPopup
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

/**
 * The String argument is ignored; the page content depends only on loaded plugins and
 * runtimeProps.
 */
val dataSyncSettingsContent: @Composable FuncPageScope.(
String
) -> Unit = FuncPage@{ _: String ->
    SettingScrollable() {
        // Built once when the page is first composed, so plugins loaded afterwards are not listed
        // until the page is reopened. Each encryptor is paired with its plugin id because the
        // saved choice is matched on both plugin id and algorithm name.
        val encryptors by remember {
            mutableStateOf(
                Plugins
                    .listPluginInfo(withLoaded = true)
                    .flatMap { pi ->
                        pi
                            .dataEncryptors
                            .values
                            .map {
                                // Tags each encryptor with the id of the plugin that owns it; only
                                // the values of dataEncryptors are listed, in that map's iteration
                                // order.
                                pi
                                    .specification
                                    .id to it
                            }
                    }
            )
        }
        // Seeded from runtimeProps only on first composition; after that the combo's onClick
        // updates both this state and runtimeProps together.
        var currAlgo by remember {
            mutableStateOf(
                AppInfo
                    .runtimeProps
                    .encryptAlgorithm
            )
        }
        // Null when the saved algorithm is not among the loaded plugins' encryptors, in which case
        // no extra settings popup is offered.
        var currAlgoEntryPoint by remember {
            mutableStateOf(
                encryptors.firstOrNull {
                    // Both fields must match. If the saved choice is plugin p1 with algorithm
                    // algo1 but only plugin p2 offers algo1, nothing is found, even though the
                    // combo still shows algo1 as selected.
                    it.first == currAlgo.pluginId && it.second.algorithmName == currAlgo.algorithmName
                }?.second
            )
        }
        // Read again on every recomposition, so picking another algorithm swaps the popup or
        // removes it.
        val currAlgoSettingContent = currAlgoEntryPoint?.settingsContent
        //  encrypt alg settings
        SettingCombo(
            title = AppInfo.currLanguageBundle.shared.encryption + AppInfo.currLanguageBundle.shared.algorithm,
            list = encryptors,
            menuNameMapper = { it.second.algorithmName },
            selectedItem = currAlgo.algorithmName,
            onClick = {
                currAlgoEntryPoint = it.second
                currAlgo = ConfigProps.EncryptAlgorithm(
                    pluginId = it.first,
                    algorithmName = it.second.algorithmName
                )
                AppInfo.runtimeProps.encryptAlgorithm = currAlgo
            },
            extraSettingsContent = currAlgoSettingContent?.let {
                @Composable {
                    // The labelled this reaches the FuncPageScope receiver of the outer page
                    // lambda. The popup is given the chosen algorithm's plugin id.
                    SettingPopup(
                        parent = this@FuncPage,
                        pluginId = currAlgo.pluginId,
                        content = it
                    )
                }
            }
        )

        //  data sync services
        Plugins
            .listPluginInfo(withLoaded = true)
            .forEach { pi ->
                pi
                    .specification
                    .dataSyncServices
                    .forEach {
                        // This remembered flag belongs to this position in the loop and is read
                        // from runtimeProps only on first composition; later changes come from the
                        // checkbox alone.
                        var enabled by remember {
                            mutableStateOf(
                                AppInfo
                                    .runtimeProps
                                    .enabledDataSyncServices
                                    .contains(it.service)
                            )
                        }

                        // The checkbox changes only runtimeProps and the running service; saving
                        // to disk is left to ConfigProps.write.
                        SettingCheckBox(
                            title = LanguageBundle
                                .getBy(
                                    pi.specification.id,
                                    it.nameBundleId
                                ),
                            value = enabled,
                            onValueChange = { chk ->
                                enabled = chk
                                if (chk) {
                                    // If no service is registered under this key, nothing is
                                    // started, but the key is still recorded as enabled below.
                                    DataSyncServices
                                        .getService(it.service)
                                        ?.start()
                                    // The set ignores a key that is already present, so checking
                                    // twice records it once.
                                    AppInfo
                                        .runtimeProps
                                        .enabledDataSyncServices
                                        .add(it.service)
                                } else {
                                    // The service is stopped before its key is dropped from the
                                    // enabled set.
                                    DataSyncServices
                                        .stopService(it.service)
                                    // Removing a key that is not in the set changes nothing.
                                    AppInfo
                                        .runtimeProps
                                        .enabledDataSyncServices
                                        .remove(it.service)
                                }
                            }
                        )

                        // A service's own settings are shown only while it is enabled.
                        if (enabled) {
                            // getService here can create an uncached service just to show its
                            // settings, without starting it.
                            Box(
                                modifier = Modifier.fillMaxWidth().background(
                                    color = MaterialTheme.colors.surface
                                ),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Any null along this chain leaves the box empty rather than
                                // failing.
                                DataSyncServices
                                    .getService(it.service)
                                    ?.getSettingsContent()
                                    ?.settingsContent
                                    ?.invoke(
                                        this@FuncPage,
                                        pi.specification.id
                                    )
                            }
                        }
                    }
            }
    }
}
