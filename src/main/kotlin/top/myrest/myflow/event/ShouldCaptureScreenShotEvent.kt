package top.myrest.myflow.event

import java.awt.Image

/**
 * Asks for a screenshot.
 *
 * @param editable whether the captured image opens in an image editor before [callback] gets it
 * @param hideActionWindow whether the action window hides during the capture
 * @param callback receives the captured image, or null when nothing was captured
 */
class ShouldCaptureScreenShotEvent(
    val editable: Boolean = false,
    val hideActionWindow: Boolean = true,
    val callback: ((Image?) -> Unit)? = null,
) : AppEvent
