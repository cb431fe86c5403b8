/*
 * Composable settings screen: a 200 dp menu column of setting keys on the left and the selected
 * page's content on the right. A counter in Compose state is bumped by two event listeners that
 * live as long as the page is in the composition. Bumping it rebuilds the key list and forces the
 * selected page to recompose from scratch. Selection is kept by id, so it survives a rebuild as
 * long as a key with that id still exists.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingVerticalDivider
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldGloballyReRenderEvent

/**
 * The settings function page: the menu of setting keys on the left and the chosen page on the
 * right. A [ShouldReRenderSettingMenuEvent] or a [ShouldGloballyReRenderEvent] builds the menu and the
 * shown page again.
 */
@Composable
internal fun FuncPageScope.SettingsPage() {
    // Its value has no meaning of its own; only its changes matter, as a key for the remember and
    // key calls below.
    var renderCount by remember { mutableStateOf(0) }
    // Keyed on Unit, so the listeners are registered once when the page enters the composition and
    // removed in onDispose when it leaves; without onDispose they would keep bumping a dead state.
    DisposableEffect(Unit) {
        val listener = object : BaseEventListener<ShouldReRenderSettingMenuEvent>(ShouldReRenderSettingMenuEvent::class.java) {
            override fun onEvent(detail: EventExtraDetail, event: ShouldReRenderSettingMenuEvent) {
                renderCount++
            }
        }
        listener.listen()
        val globalListener = EventBus.addSimpleListener<ShouldGloballyReRenderEvent> { renderCount++ }
        onDispose {
            listener.unlisten()
            globalListener.unlisten()
        }
    }
    val language = AppInfo.currLanguageBundle
    // A language change also rebuilds the keys, because setting names are resolved when
    // getSettingKeys runs.
    val keys = remember(renderCount, language) { replacement.settingKeys.getSettingKeys() }
    // The empty id matches no key, so the first key is shown until the user picks one.
    var selectedId by remember { mutableStateOf("") }
    // the first page is shown until another is chosen, or when the chosen one is gone
    val selected = keys.firstOrNull { it.id == selectedId } ?: keys.firstOrNull()
    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxHeight().width(200.dp).padding(vertical = 6.dp)) {
            // Keys must be unique ids, since LazyColumn rejects duplicate item keys.
            items(keys, key = { it.id }) { settingKey ->
                SettingMenuItem(settingKey, settingKey.id == selected?.id) { selectedId = settingKey.id }
            }
        }
        SettingVerticalDivider()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (selected != null) {
                // Keying on renderCount as well as the id discards the page's remembered state on
                // every re-render event, so pages such as MainToolbarSettings reload their data.
                key(selected.id, renderCount) {
                    selected.content.settingsContent(this@SettingsPage, selected.id)
                }
            }
        }
    }
}

@Composable
private fun SettingMenuItem(settingKey: SettingKey, selected: Boolean, onClick: () -> Unit) {
    // The logo is resolved with the setting id in the plugin-id slot and no handler name, and is
    // loaded again only when the id or logo changes.
    val painter = remember(settingKey.id, settingKey.logo) {
        Composes.getPainter(Composes.resolveLogo(settingKey.id, null, settingKey.logo).first)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(if (selected) MaterialTheme.colors.primaryVariant else MaterialTheme.colors.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty 20 dp box stands in for a missing logo so that all names stay aligned.
        if (painter != null) {
            Image(painter, settingKey.name, Modifier.size(20.dp))
        } else {
            Box(Modifier.size(20.dp))
        }
        Text(
            settingKey.name,
            Modifier.padding(start = 8.dp),
            color = MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h6.fontSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
