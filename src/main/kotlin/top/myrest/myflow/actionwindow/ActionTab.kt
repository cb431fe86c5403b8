/*
 * Draws the action window's top bar, with keyword tabs on the left and, on the right, the toolbars
 * for the active keyword followed by notification, pin and close icons. Tab changes and pin and
 * notification updates arrive through callbacks that this code stores in shared variables
 * (pinKeyword, notifyStats, state) from LaunchedEffect, so they take effect only after the bar has
 * composed once. The pin passed to ActionTabBar decides which tab is highlighted, which class
 * loader the composing thread gets, and which toolbars are drawn. StatelessFuncIcon keeps no state
 * of its own, so FuncIconArea supplies its values and callbacks.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Error as OutlinedError
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.MyDropdownMenu
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.MyVerticalDivider
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.isNotEmpty

private val iconSize = 18.dp
private const val VERTICAL_DIVIDER_HEIGHT = 15
/**
 * Read once by each new FuncIconArea as its starting pin state; its first value comes from the
 * runtime property for pinning on startup.
 */
val globalPinState = AtomicBoolean(AppInfo.runtimeProps.pinActionWindowOnStartupShow)//window的钉子状态

/**
 * Set after the first TabArea replays keywordPins through pinKeyword; because it is global, later
 * TabArea instances skip that replay.
 */
private val inited = AtomicBoolean(false)//初始化标记

/**
 * Notification listeners; FuncIconArea clears the list before adding its own, so after it runs
 * only the newest instance's listener from this code remains.
 */
val notifyStats = mutableListOf<(NotifyState)->Unit>()

/**
 * Shared renderer handed to every toolbar; its icons are iconSize (18 dp) square and hover with
 * 3 dp corners.
 */
private val actionToolbar = ActionToolbar(
    iconSize,
    ActionTabHoverable.hoverable,
    ActionTabTooltipHoverable.hoverableWithTooltip,
)

/**
 * Tabs sit on the left and the toolbar and icon group on the right, pushed apart by SpaceBetween
 * inside a bar tabHeight dp tall.
 */
@Composable
fun ActionTabBar(pin: ActionKeywordPin) {
    Row(
        modifier = Modifier.height(tabHeight.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        //Tab区
        TabArea(pin)

        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            //工具区, 包括插件扩展工具区和主工具区
            ToolbarArea(pin)

            //功能图标区
            FuncIconArea()
        }

    }
}

@Composable
private fun TabArea(pin: ActionKeywordPin) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Seeded from keywordPins only when first remembered; later pin changes reach the bar only
        // through pinKeyword.
        val tabs = remember { mutableStateListOf(*keywordPins.toTypedArray()) }

        LaunchedEffect(Unit) {
            // Unpinning removes the tab and reports it through onKeywordUnpinned; pinning adds the
            // tab only if it is absent, so pinning the same keyword twice never duplicates a tab.
            pinKeyword = { change ->
                if (!change.pin) {
                    tabs.remove(change)
                    onKeywordUnpinned(change)
                } else if (!tabs.contains(change)) {
                    tabs.add(change)
                }
            }
            // Since tabs already hold every keywordPins entry, the replay adds nothing; its effect
            // is to remove and report any entry whose pin flag is false. It runs only for the
            // first TabArea in the process.
            if(!inited.get()) {
                keywordPins.forEach {
                    pinKeyword?.invoke(it)
                }
                inited.set(true)
            }

        }

        tabs.forEach {
            MyHoverable { _ ->
                val contextMenuVisible = remember { mutableStateOf(false) }
                var modifier = Modifier.fillMaxHeight()

                // Only non-main scenes get the right-click menu and the close button, so the main
                // tab cannot be unpinned from the bar.
                if(it.scene.isNotMain()) {
                    // 右键松开时显示上下文菜单
                    modifier = modifier.onPointerEvent(PointerEventType.Release) { event ->
                        if (event.button == PointerButton.Secondary) {
                            contextMenuVisible.value = true
                        }
                    }
                }

                val pluginInfo = Plugins.getInfo(it.pluginId)

                // The active tab gets the surface background, and while it composes the thread's
                // context class loader is set to its plugin's loader, or to the action window
                // loader when no plugin info exists.
                if(it == pin) {
                    modifier = modifier.background(MaterialTheme.colors.surface)

                    //设置当前语言提供器
                    Thread.currentThread().contextClassLoader = (pluginInfo?.classLoader?: AppInfo.actionWindowLoader)
                }

                modifier = modifier.padding(horizontal = 6.dp)

                Row(
                    modifier = modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A release of any button on the label switches to this keyword, including the
                    // right-click release that also opens the context menu.
                    Box(
                        modifier = Modifier.fillMaxHeight().onPointerEvent(PointerEventType.Release) { _ ->
                            switchKeyword(it)
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // With no plugin info the bundle argument is null, and the label is still
                        // looked up by nameBundleId.
                        Text(
                            LanguageBundle.getById(pluginInfo?.languageBundle, it.nameBundleId),
                            color = MaterialTheme.colors.onSurface,
                            fontSize = MaterialTheme.typography.h6.fontSize
                        )
                    }

                    if(it.scene.isNotMain()) {
                        // The close icon turns filled while the pointer is over it, and a release
                        // on it calls unpinKeyword for this tab.
                        val hovered = remember { mutableStateOf(false) }
                        var closingModifier = Modifier.fillMaxHeight()
                        closingModifier = closingModifier.onPointerEvent(PointerEventType.Release) { _ ->
                            unpinKeyword(it)
                        }
                        closingModifier = closingModifier.onPointerEvent(PointerEventType.Enter) { _ ->
                            hovered.value = true
                        }
                        closingModifier = closingModifier.onPointerEvent(PointerEventType.Exit) { _ ->
                            hovered.value = false
                        }

                        Box(modifier = closingModifier,
                            contentAlignment = Alignment.Center) {
                            Icon(
                                if (hovered.value) Icons.Filled.Cancel else Icons.Outlined.Close,
                                "Close",
                                Modifier.height(12.dp).width(12.dp),
                                MaterialTheme.colors.onSurface
                            )
                        }
                    }
                }

                //下拉显示列表
                if (contextMenuVisible.value) {
                    // The menu has a single entry; the select callback ignores which item was
                    // chosen, closes the menu and then runs this tab in a separate window.
                    val contextMenuList = listOf(
                        LanguageBundle.getBy("top.myrest.myflow.builtin", "run-in-separate-window")
                    )
                    MyDropdownMenu(
                        items = contextMenuList,
                        onDismissRequest = {
                            contextMenuVisible.value = false
                        },
                        onSelectCallback = { _, _ ->
                            contextMenuVisible.value = false
                            runInSeparateWindow(it)
                        }
                    )

                }
            }

        }
    }

}

@Composable
fun ToolbarArea(pin: ActionKeywordPin) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        // Main-scene pins also count main toolbars; for example, a main pin with no toolbar of its
        // own but one registered main toolbar still gets the divider.
        var hasToolbar = pin.toolbar != null

        if(pin.scene.isMain()) {
            hasToolbar = hasToolbar || AppInfo.mainToolbars.get().isNotEmpty()

            // Main toolbars draw before the keyword's own toolbar, all into the one shared
            // actionToolbar.
            AppInfo.mainToolbars.get().forEach {
                it.toolbar(pin, actionToolbar)
            }
        }

        pin.toolbar?.toolbar?.invoke(pin, actionToolbar)//调用Keyword的工具栏绘制

        // The state text follows every toolbar, so it sits just before the divider.
        actionToolbar.StateText()

        // The divider appears only when some toolbar was contributed, separating it from the
        // function icons, and no toolbar asked for it to take no width.
        if (hasToolbar && !actionToolbar.zeroWidth.value) {
            Spacer(Modifier.width(4.dp))
            MyVerticalDivider(modifier = Modifier.height(VERTICAL_DIVIDER_HEIGHT.dp))
            Spacer(Modifier.width(2.dp))
        }

    }
}

@Composable
private fun FuncIconArea() {
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Read from globalPinState once per instance; after that, changes come through state and
        // this local value.
        val isPinned = remember{ mutableStateOf<Boolean>(globalPinState.get())}
        val notifyState = remember { mutableStateOf(NotifyState.DEFAULT)}

        LaunchedEffect(Unit) {
            // Clearing first leaves only this instance's listener, so notifications go to the
            // newest FuncIconArea.
            notifyStats.clear()
            notifyStats.add { newState ->
                notifyState.value = newState
            }

            // The state keeps the local Compose state and, when asked to remember, globalPinState
            // in step so a recreated FuncIconArea starts with the same pin state.
            state = FuncIconAreaWindowState(isPinned)
        }

        // Both clicks go through state, which stays null until the effect above has run, so a
        // click before then does nothing.
        StatelessFuncIcon(
            notifyState = notifyState.value,
            isPinned = isPinned.value,
            onNotifyDone = {
                notifyState.value = NotifyState.DEFAULT
            },
            onPinClick = {
                state?.pinWindow(!isPinned.value, true)
            },
            onCloseClick = {
                state?.pinWindow(false, true)
            }
        )
    }

}

//没有内部状态定义的FuncIcon
@Composable
fun StatelessFuncIcon(
    notifyState: NotifyState,
    isPinned: Boolean,
    onNotifyDone: ()->Unit,
    onPinClick: ()->Unit,
    onCloseClick: ()->Unit,
    alwaysShowClose: Boolean = false
) {

    // The same tint applies to the pin and close icons, so they take the success or error color
    // while a notification shows.
    val color = when (notifyState) {
        NotifyState.SUCCESS -> AppInfo.successColor
        NotifyState.FAILURE -> MaterialTheme.colors.onError
        else -> MaterialTheme.colors.onSecondary
    }

    //消息图标
    if(notifyState.isValidNotify()) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Because the effect is keyed on Unit, a new notification arriving while one is
            // showing does not restart the timer, so the icon can clear in under a second. The
            // loop stops only when this Box leaves composition, which happens once isValidNotify
            // no longer holds after onNotifyDone; if it still holds, onNotifyDone fires again
            // every 1000 ms.
            LaunchedEffect(Unit) {
                while(true) {
                    delay(1000)
                    onNotifyDone()
                }
            }

            // A failure shows the error icon and any other valid state the check circle; filled
            // versus outlined follows the pin state.
            Icon(
                if(notifyState == NotifyState.FAILURE) {
                    if (isPinned) Icons.Filled.Error else Icons.Outlined.OutlinedError
                } else {
                    if (isPinned) Icons.Filled.CheckCircle else Icons.Outlined.OutlinedCheckCircle
                },
                "Done",
                Modifier.height(iconSize).width(iconSize),
                color
            )

        }
    }

    Icon(
        if (isPinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
        "Lock",
        Modifier.height(iconSize).width(iconSize).onClick {
            onPinClick()
        },
        color
    )

    // Close appears only when pinned unless the caller forces it with alwaysShowClose; in
    // FuncIconArea it unpins through pinWindow(false, true).
    if (isPinned || alwaysShowClose) {
        MyHoverable { _ ->
            Icon(
                Icons.Outlined.Close,
                "Hide",
                Modifier.height(iconSize).width(iconSize).onClick {
                    onCloseClick()
                },
                color
            )
        }
    }

    // Leaves a 2 dp gap after the last icon.
    Spacer(Modifier.width(2.dp))
}
