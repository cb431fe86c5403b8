/*
 * Runs one screenshot at a time. onEvent takes the single semaphore permit, picks a Windows, macOS
 * or JVM implementation, hides the action window or stops its mouse listener, and starts the
 * capture. The implementation hands its result to completeCapture, which undoes that window step,
 * delivers the image and releases the permit in a finally block. Until then, any further capture
 * event blocks in acquire.
 */
package top.myrest.myflow.api.screen

import cn.hutool.core.img.ImgUtil
import cn.hutool.core.io.FileUtil
import java.awt.Image
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.dev.DevProps
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
import top.myrest.myflow.event.ShouldOpenImageEditorEvent
import top.myrest.myflow.util.Platforms

object ScreenshotDispatcher : BaseEventListener<ShouldCaptureScreenShotEvent>(ShouldCaptureScreenShotEvent::class.java) {
    private val log = LoggerFactory.getLogger(ScreenshotDispatcher::class.java)
    /**
     * One permit, held from acquire in onEvent until completeCapture, so available() reads false
     * while a capture is running.
     */
    private val semaphore = Semaphore(1)
    private val implRef = AtomicReference<Screenshot?>(null)

    internal fun available() = semaphore.availablePermits() > 0

    internal fun completeCapture(shotImage: Image?, event: ShouldCaptureScreenShotEvent) {
        try {
            //完成截屏
            if (DevProps.isDev && shotImage != null)
                ImgUtil.write(shotImage, FileUtil.file(AppInfo.tempDir, "screenshot.png"))
            if (event.hideActionWindow) AppInfo.actionWindow.showWindow()
            else AppInfo.actionWindow.mouseListener.listen()
            // Editable shots go through a timestamped temp PNG and the image editor. That editor's
            // callback runs only if the file's hash changed, so the clipboard update and the
            // caller's callback happen only after an actual edit.
            if (event.editable && shotImage != null) {
                val file = FileUtil.file(AppInfo.tempDir, "${System.currentTimeMillis()}.png")
                ImgUtil.write(shotImage, file)
                EventBus.emit(ShouldOpenImageEditorEvent(file) {
                    val image = ImgUtil.read(file)
                    Clipboards.setImage(image)
                    event.callback?.invoke(image)
                })
            } else {
                event.callback?.invoke(shotImage)
            }
            // Cleared only when delivery succeeds; the permit is released either way, so a throw
            // still lets the next capture start.
            implRef.set(null)
        } finally {
            semaphore.release()
        }
    }

    override fun onEvent(detail: EventExtraDetail, event: ShouldCaptureScreenShotEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        if (detail.consumedCount > 0) return
        semaphore.acquire()
        val impl = when (Platforms.currPlatform) {
            PlatformType.WINDOWS -> ScreenshotWindowsImpl()
            PlatformType.MACOS -> ScreenshotMacosImpl()
            else -> ScreenshotJvmImpl()
        }
        implRef.set(impl)
        //截屏
        if (event.hideActionWindow) AppInfo.actionWindow.hideWindow(ActionWindowHideWay.SCREENSHOT)
        else AppInfo.actionWindow.mouseListener.unlisten()
        impl.startCapture(event)
    }


}
