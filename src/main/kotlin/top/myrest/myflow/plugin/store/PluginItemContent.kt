/*
 * Builds one row of the plugin store list. A local hover flag is set by pointer Enter and Exit
 * events, tints the row's background, and is passed to the store's PluginOperation so the
 * right-hand controls can react to hover. A click anywhere on the row reports the plugin through
 * updateSelected. The middle column shows the localized name, a star rating only when the rating
 * text has a nonzero digit, and up to three chips, where a positive download count uses one of the
 * three slots. A divider is emitted after the row.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.util.toReadable

/**
 * Renders one plugin row 50dp tall: logo, name, optional rating, tags, and the store's operation
 * area on the right. Clicking anywhere on the row passes plugin to updateSelected.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun BoxScope.PluginItemContent(
    index: Int,
    plugin: PluginStore.PluginInfo,
    updateSelected: (it: PluginStore.PluginInfo) -> Unit,
    store: PluginStore,
) {
    // The hover flag is remembered per item, so it survives recomposition but starts false again
    // when the item leaves and re-enters composition.
    val hovered = remember {
        mutableStateOf(false)
    }
    // This is a var because the background is appended only while the row is hovered, after the
    // pointer handlers are attached.
    var itemModifier = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .onPointerEvent(PointerEventType.Enter, onEvent = {
            setHovered(hovered, true)
        })
        .onPointerEvent(PointerEventType.Exit, onEvent = {
            setHovered(hovered, false)
        })

    // Reading hovered.value here subscribes this item to the flag, so each Enter or Exit
    // recomposes the row with or without the surface color.
    if (hovered.value) {
        itemModifier = itemModifier.background(MaterialTheme.colors.surface)
    }

    // onClick comes before padding in the chain, so the 10dp horizontal padding is also clickable.
    Row(
        modifier = itemModifier
            .onClick {
                updateSelected(plugin)
            }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If Composes.getPainter has nothing for the logo key, the bundled logo.png is shown
        // instead.
        val painter = Composes.getPainter(plugin.logoKey) ?: painterResource("logo.png")
        // 左边展示 icon
        Image(
            painter,
            "Icon",
            modifier = Modifier.width(32.dp).height(32.dp)
        )
        // 中间内容
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The column fills the Box, and the Box aligns content to CenterEnd, so
            // PluginOperation is drawn over the right end of this column rather than beside it.
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The name is chosen by the current runtime language, so a language change
                    // shows on the next recomposition.
                    Text(
                        plugin.getPluginName(AppInfo.runtimeProps.language),
                        color = MaterialTheme.colors.onPrimary,
                        fontSize = MaterialTheme.typography.h6.fontSize,
                    )
                    val readableRating = plugin.readableRating
                    // Zeros and then dots are trimmed from both ends: "0.0" becomes "." and then
                    // "", so the star is hidden. "0.5" becomes ".5" and then "5", so it is shown.
                    if (readableRating.trim('0').trim('.').isNotBlank()) {
                        // 评分
                        Icon(
                            Icons.Filled.Star,
                            "Star",
                            modifier = Modifier.padding(start = 2.dp).height(12.dp).width(12.dp),
                            tint = AppInfo.warningColor,
                        )
                        // The untrimmed rating text is displayed.
                        Text(
                            plugin.readableRating,
                            modifier = Modifier.padding(start = 1.dp),
                            color = AppInfo.warningColor,
                            fontSize = MaterialTheme.typography.subtitle2.fontSize,
                        )
                    }
                }
                // 下载量、分类
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 最多显示三个标签，下载量也算一个
                    var limit = 3L
                    if (plugin.downloadCount > 0) {
                        // The random chip color is remembered, so it stays fixed across
                        // recompositions instead of changing on every frame. Alpha 0.3 keeps the
                        // chip background light.
                        val color = remember { mutableStateOf(Composes.randomColor().copy(alpha = 0.3f)) }
                        Row(
                            modifier = Modifier.padding(end = 4.dp)
                                .clip(RoundedCornerShape(16))
                                .background(color.value)
                                .padding(horizontal = 4.dp, vertical = 1.dp),

                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Download,
                                "Download",
                                modifier = Modifier.height(12.dp).width(12.dp),
                                tint = MaterialTheme.colors.onSecondary,
                            )
                            Text(
                                plugin.downloadCount.toReadable(),
                                modifier = Modifier.padding(start = 1.dp),
                                color = MaterialTheme.colors.onSecondary,
                                fontSize = MaterialTheme.typography.subtitle1.fontSize,
                            )
                        }
                        // The download chip takes one slot, so at most two categories follow it.
                        limit -= 1
                    }
                    // For example, with 1200 downloads and five categories, limit is 2 and only
                    // the first two categories are shown. With zero downloads, up to three are
                    // shown. The remembered colors follow position in this loop, not category
                    // text.
                    plugin.categories.stream().limit(limit).toList().forEach { category ->
                        val color = remember { mutableStateOf(Composes.randomColor().copy(alpha = 0.3f)) }
                        Text(
                            category,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .clip(RoundedCornerShape(16))
                                .background(color.value)
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = MaterialTheme.colors.onSecondary,
                            fontSize = MaterialTheme.typography.subtitle1.fontSize,
                        )
                    }
                }
            }
            // 右边操作
            store.PluginOperation(plugin, hovered.value)
        }
    }
    // The divider is emitted into the caller's Box next to the Row, not inside it, so the caller's
    // Box alignment decides where it is placed.
    Divider(color = MaterialTheme.colors.primaryVariant)
}

/**
 * Both pointer handlers write the hover flag through this helper. Each write triggers
 * recomposition of the readers above.
 */
private fun setHovered(
    hovered: MutableState<Boolean>,
    value: Boolean
) {
    hovered.value = value
}
