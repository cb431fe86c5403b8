package top.myrest.myflow.plugin.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.swing.DesktopUtil

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.MyMarkdownText
import top.myrest.myflow.component.MyTextLink
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.addPrefixIfNot

@Composable
fun PluginInfoViewer(
    specification: PluginSpecification,
    descriptionContent: String?,
    descriptionLanguage: LanguageType?,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank homepage falls back to the plugin's store page, built from its id.
        MyTextLink(
            text = specification.pluginName,
            url = specification.homepage.ifBlank { "${HttpRequests.host}/store/plugin?id=${specification.id}" },
            fontSize = MaterialTheme.typography.h4.fontSize,
            fontWeight = FontWeight.Bold,
        )
        // A missing owner shows the localized unnamed label and gets an empty link.
        MyTextLink(
            text = "@${specification.owner?.name ?: AppInfo.currLanguageBundle.shared.unnamed}",
            url = specification.owner?.homepage ?: "",
            color = MaterialTheme.colors.onSecondary,
            decoration = TextDecoration.None,
            fontSize = MaterialTheme.typography.h6.fontSize,
        )
        // The literal "${appVersion}" placeholder is shown as the app's own version, and a "v" is
        // prefixed unless already present, so "1.2" shows as "v1.2".
        MyTextLink(
            text = (if (specification.version == "\${appVersion}") AppInfo.versionProps.version else specification.version)
                .addPrefixIfNot("v", true),
            url = when (specification.id) {
                "top.myrest.myflow.builtin" -> ""
                else -> "${HttpRequests.host}/store/plugin?id=${specification.id}&content=changelog"
            },
            color = MaterialTheme.colors.onPrimary.copy(alpha = 0.3f),
            decoration = TextDecoration.None,
            fontSize = MaterialTheme.typography.subtitle1.fontSize,
        )
    }
    var finalDescriptionLanguage = descriptionLanguage
    var finalDescriptionContent = descriptionContent
    // the builtin plugin falls back to its bundled description in the current UI language
    if (specification.id == "top.myrest.myflow.builtin" &&
        descriptionLanguage == null &&
        descriptionContent == null
    ) {
        // A Chinese UI picks ZH_CN and any other language EN_US, so the resource read is
        // description_zh_cn.md or description_en_us.md.
        finalDescriptionLanguage = when (AppInfo.runtimeProps.language.isChinese()) {
            true -> LanguageType.ZH_CN
            else -> LanguageType.EN_US
        }
        finalDescriptionContent = ResourceUtil.readUtf8Str(
            "builtin/description_${finalDescriptionLanguage.name.lowercase()}.md"
        )
    }
    // Nothing is rendered below the header unless both the language and the content are known.
    if (finalDescriptionLanguage != null && finalDescriptionContent != null) {
        val simpleTranslator = Plugins.getFirstAvailableTranslator(
            finalDescriptionLanguage, AppInfo.runtimeProps.language
        )
        // Without an available translator, the description is shown in its source language.
        val translated = simpleTranslator?.translate(finalDescriptionContent) ?: finalDescriptionContent
        SelectionContainer {
            MyMarkdownText(
                modifier = Modifier.fillMaxSize().padding(4.dp),
                value = translated,
                onUrlClick = { DesktopUtil.browse(it) },
            )
        }
    }
}
