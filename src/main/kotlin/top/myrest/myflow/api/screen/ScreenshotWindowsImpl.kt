/*
 * Captures a screenshot on Windows by pressing Windows+Shift+S, then polling every 500 ms, for up
 * to ten minutes, until no process named ScreenClippingHost is running, and then reading the
 * clipboard image. startCapture stores the event first because complete passes it with the result
 * to ScreenshotDispatcher.completeCapture; the result is null when nothing new reached the
 * clipboard.
 */
package top.myrest.myflow.api.screen

import cn.hutool.core.thread.ThreadUtil
import cn.hutool.system.oshi.OshiUtil
import java.awt.Image
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_S
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_WINDOWS
import java.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.toBase64

class ScreenshotWindowsImpl : Screenshot {

    private val log: Logger = LoggerFactory.getLogger(ScreenshotWindowsImpl::class.java)

    private lateinit var event: ShouldCaptureScreenShotEvent

    override fun startCapture(event: ShouldCaptureScreenShotEvent) {
        this.event = event
        log.info("start windows screen capture")
        var currImage: Image? = null
        val previousImage = Clipboards.getImage()
        // 输入快捷键作为替代
        Screens.keyAndRestore(VK_WINDOWS, VK_SHIFT, VK_S)
        val expireAt = System.currentTimeMillis() + Duration.ofMinutes(10).toMillis()
        while (System.currentTimeMillis() < expireAt) {
            log.info("waiting for user capture screen")
            ThreadUtil.sleep(500)
            val processes = OshiUtil.getOs().processes
            // The first check comes only after 500 ms, so if no ScreenClippingHost is running by
            // then the loop ends at once and the unchanged clipboard gives a null result.
            val noneCapture = processes.none { it.name == "ScreenClippingHost" }
            if (noneCapture) {
                currImage = Clipboards.getImage()
                break
            }
        }
        // Reached only when the loop ran out without a break, so currImage is still null here and
        // the escape key just closes the open capture.
        if (System.currentTimeMillis() > expireAt) {
            log.info("user capture screen expired")
            // 截屏超时，发送ESC异常截屏流程窗体
            Screens.keyAndRestore(VK_ESCAPE)
        }
        // A capture counts only when the clipboard image differs from the one taken before the
        // shortcut, compared as Base64 text, so cancelling leaves the same image and yields null.
        val captured = currImage != null
                && (previousImage == null || previousImage.toBase64() != currImage.toBase64())
        complete(if (captured) currImage else null)
    }

    private fun complete(image: Image?) {
        log.info("complete windows screen capture, has image: ${image != null}")
        ScreenshotDispatcher.completeCapture(image, event)
    }

}
