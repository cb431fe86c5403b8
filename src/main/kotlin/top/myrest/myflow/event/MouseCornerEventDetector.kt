/*
 * Turns native mouse moves into hot-corner triggers. Each new position is classified into a
 * CornerType zone of the current screen, or null when it is in no zone. A trigger runs only when
 * the zone changes: the zone is looked up in cornerTriggers, and the mapped plugin action runs
 * with SCREEN_CORNER under that plugin's loader. The previous position and zone are kept between
 * calls, and @Synchronized guards them.
 */
package top.myrest.myflow.event

import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Screens

object MouseCornerEventDetector : BaseEventListener<NativeMouseMovedEvent>(NativeMouseMovedEvent::class.java) {

    private val log = LoggerFactory.getLogger(MouseCornerEventDetector::class.java)

    private var preX: Int = 0
    private var preY: Int = 0
    private var preType: CornerType? = null

    @Synchronized
    override fun onEvent(detail: EventExtraDetail, event: NativeMouseMovedEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        if (event.x == preX && event.y == preY) {
            return
        }
        preX = event.x
        preY = event.y

        // pull the right/bottom edges in a little so the pointer can reach them
        val range = Screens.currScreenRange.offset(endX = -5, endY = -5)
        // Order matters here. Each corner is tested before the line or side it shares, so a point
        // at endX with y at startY is RIGHT_TOP, not TOP_LINE.
        val type = when {
            preX <= range.startX && preY <= range.startY -> CornerType.LEFT_TOP
            preX >= range.endX && preY <= range.startY -> CornerType.RIGHT_TOP
            preY <= range.startY -> CornerType.TOP_LINE

            preX >= range.endX && preY >= range.endY -> CornerType.RIGHT_BOTTOM
            preX >= range.endX -> CornerType.RIGHT_SIDE

            preX <= range.startX && preY >= range.endY -> CornerType.LEFT_BOTTOM
            preY >= range.endY -> CornerType.BOTTOM_LINE
            preX <= range.startX -> CornerType.LEFT_SIDE

            else -> null
        }
        // Staying in one zone never fires again, while moving out to null and back in fires again.
        // preType is updated even when no trigger is mapped for the new zone.
        if (type == this.preType) {
            return
        }
        this.preType = type
        val handlerName = type?.let {
            AppInfo.runtimeProps.cornerTriggers[it] ?: return
        } ?: return
        val actionHandler = Plugins.getActionHandler(handlerName) ?: return
        log.info("trigger hot corner: {} {}", type, handlerName)
        Plugins.runWithLoader(Plugins.getInfo(actionHandler.pluginId)) {
            actionHandler.handler.triggerOnHotEvent(HotEventType.SCREEN_CORNER)
        }
    }

}
