/*
 * Sends the macOS interactive area-to-clipboard screenshot key combination, then polls the process
 * list every 500 ms until no screencapture process remains. The wait lasts up to 10 minutes, and
 * Escape is pressed on timeout. The clipboard image is then compared with the one present before
 * the keys were sent, and only a changed image is passed to ScreenshotDispatcher.completeCapture.
 */
package top.myrest.myflow.api.screen

import cn.hutool.core.thread.ThreadUtil
import cn.hutool.system.oshi.OshiUtil
import java.awt.Image
import java.awt.event.KeyEvent
import java.time.Duration
import org.slf4j.LoggerFactory
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.toBase64

class ScreenshotMacosImpl : Screenshot {

    private val log = LoggerFactory.getLogger(ScreenshotMacosImpl::class.java)

    /**
     * Assigned first in startCapture so complete can pass it on.
     */
    private lateinit var event: ShouldCaptureScreenShotEvent

    override fun startCapture(event: ShouldCaptureScreenShotEvent) {
        this.event = event
        log.info("start macos screen capture")
        //ctrl+shift+command+4
        var currImage: Image? = null
        val previousImage = Clipboards.getImage()
        Screens.keyAndRestore(KeyEvent.VK_META, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_4)
        //等截屏结束或者按esc取消截屏
        val expireAt = System.currentTimeMillis() + Duration.ofMinutes(10).toMillis()
        while (System.currentTimeMillis() < expireAt) {
            log.info("waiting for user capture screen")
            ThreadUtil.sleep(500)
            val processes = OshiUtil.getOs().processes
            val noneCapture = processes.none { it.name == "screencapture" }
            if (noneCapture) {
                currImage = Clipboards.getImage()
                break
            }
        }
        if (System.currentTimeMillis() > expireAt) {
            log.info("user capture screen expired")
            Screens.keyAndRestore(KeyEvent.VK_ESCAPE)
        }
        // Comparing base64 forms means a cancelled capture, which leaves the clipboard unchanged,
        // yields null. A new shot identical to the earlier clipboard image is also treated as
        // none.
        complete(currImage.takeIf { previousImage == null || previousImage.toBase64() != currImage?.toBase64() })
    }

    private fun complete(image: Image?) {
        log.info("complete macos screen capture, has image: ${image != null}")
        ScreenshotDispatcher.completeCapture(image, event)
    }

}
