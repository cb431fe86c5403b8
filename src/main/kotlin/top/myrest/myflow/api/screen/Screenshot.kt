/*
 * Capture strategy started by ScreenshotDispatcher, which expects completeCapture to be called
 * when finished.
 */
package top.myrest.myflow.api.screen

import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

interface Screenshot {

    fun startCapture(event: ShouldCaptureScreenShotEvent)

}
