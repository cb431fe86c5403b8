/*
 * Opens an image file in the desktop's default application. When the event carries a callback, it
 * waits for the user to finish editing and runs the callback only if the file's MD5 changed. A
 * ReentrantLock lets only one open run at a time, and the action window stays pinned until the
 * finally block restores its pin state. The editor window is found by diffing desktop window ids
 * taken before and after the open, then polled until it disappears or 30 minutes pass.
 */
package top.myrest.myflow.api.image

import cn.hutool.core.swing.DesktopUtil
import cn.hutool.core.thread.ThreadUtil
import cn.hutool.crypto.SecureUtil
import cn.hutool.system.oshi.OshiUtil
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.slf4j.LoggerFactory
import oshi.software.os.OSDesktopWindow
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.event.ActionWindowShowEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldOpenImageEditorEvent
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms

object OpenSystemImageEditor : BaseEventListener<ShouldOpenImageEditorEvent>(ShouldOpenImageEditorEvent::class.java) {

    private val log = LoggerFactory.getLogger(OpenSystemImageEditor::class.java)

    /**
     * Held for the whole of onEvent, including the wait of up to 30 minutes, so a second event
     * arriving meanwhile is rejected with a failure notice rather than queued.
     */
    private val lock = ReentrantLock()

    override fun onEvent(detail: EventExtraDetail, event: ShouldOpenImageEditorEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        if (detail.consumedCount > 0) return
        if (lock.isLocked) {
            log.warn("open image editor failure, other file already opened")
            Composes.actionWindowProvider?.state?.showNotify(NotifyState.FAILURE)
            return
        }
        // isLocked and tryLock are separate steps, so another thread can take the lock between
        // them. On a 10 ms timeout the method calls itself again, which re-runs the checks above
        // and reports failure if the lock is now held.
        if (lock.tryLock(10, TimeUnit.MILLISECONDS).not()) {
            log.info("get lock failed, try to get lock again")
            onEvent(detail, event)
            return
        }
        try {
            Composes.actionWindowProvider?.state?.pinWindow(remember = false)
            // Window ids are only needed to find the editor for a callback; without one the set
            // stays empty and the wait below is skipped.
            val oldWindows = if (event.callback == null) setOf()
            else desktopWindows.filter { it.title.isNotBlank() }.map { it.id() }.toSet()
            //避免再次触发打开图片编辑
            val droppedListeners = EventBus.removeEvent(ActionWindowShowEvent::class.java)
            // Listeners removed above are re-added right after open returns or fails.
            try {
                DesktopUtil.getDsktop().open(event.file)
            } finally {
                droppedListeners.forEach { EventBus.addListener(ActionWindowShowEvent::class.java, it) }
            }
            if (event.callback != null) {
                // This hash is compared with the one taken after the editor window closes, so
                // closing the editor without saving never runs the callback.
                val oldMd5 = SecureUtil.md5(event.file)
                ThreadUtil.sleep(1_000)
                //用户启动图片编辑是一瞬间，该延迟用于保证用户启动图片编辑后，窗口已经在显示
                val nowWindows = desktopWindows.filter { it.title.isNotBlank() }.map { it.id() }.toMutableList()
                // Example: before {"12-Desktop"}, after ["12-Desktop", "40-a.png"] leaves
                // ["40-a.png"]. Only the first remaining id is tracked, and which one is first
                // depends on the order the window list returns.
                nowWindows.removeAll(oldWindows)
                log.info("get new opened windows: ${Jackson.toJsonString(nowWindows)}")
                val editorId = nowWindows.firstOrNull() ?: ""
                if (editorId.isNotEmpty()) {
                    log.info("image editor window id: {}", editorId)
                    val expireAt = System.currentTimeMillis() + Duration.ofMinutes(30).toMillis()//若是用户打开多张图片
                    //因为是列表遍历，所以只会获取到第一张开启的图片编辑器窗口id，意味着，后面关闭窗口时也只会检测到第一张图片编辑后30分钟才会继续提交数据，若是用户关闭第五张窗口，则轮询第一张窗口是否关闭，此时第五张已经关闭了，但是通知仍然要等30分钟以后
                    while (System.currentTimeMillis() < expireAt) {
                        ThreadUtil.sleep(1_000)
                        log.debug("waiting for user edit image: {}", editorId)
                        if (desktopWindows.none { it.id() == editorId }) break
                    }
                    log.info("complete edit image: ${event.file.absolutePath}, expired: ${System.currentTimeMillis() > expireAt}")
                } else {
                    log.warn("image editor not found")
                    Composes.actionWindowProvider?.state?.showNotify(NotifyState.FAILURE)
                }
                val newMd5 = SecureUtil.md5(event.file)
                if (oldMd5 != newMd5) event.callback?.invoke()
            }
        } finally {
            lock.unlock()
            Composes.actionWindowProvider?.state?.restorePinState()
        }
    }


    /**
     * Combines id and title, so a window whose title changes while open no longer matches and the
     * poll loop treats it as closed.
     */
    private fun OSDesktopWindow.id() = "$windowId-$title"

    private val desktopWindows: List<OSDesktopWindow>
        get() {
            // Invisible windows are included on macOS and excluded on every other platform.
            val visibleOnly = Platforms.currPlatform != PlatformType.MACOS
            return OshiUtil.getOs().getDesktopWindows(visibleOnly)
        }
}
