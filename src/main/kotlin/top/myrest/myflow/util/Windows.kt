/*
 * Brings the app's action window to the front and clicks into its text field, doing all of this
 * later on the Swing event thread. On Windows it raises the window titled "RunFlow" through
 * User32. On macOS it calls requestForeground through reflection. It then clicks inside the text
 * field and hands the old pointer position to Screens.clickAndRestore.
 */
package top.myrest.myflow.util

import cn.hutool.core.util.ReflectUtil
import com.sun.jna.platform.WindowUtils
import com.sun.jna.platform.win32.User32
import java.awt.MouseInfo
import java.awt.Point
import javax.swing.SwingUtilities
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.PlatformType

fun activeActionWindow() {
	// A window that already has focus is left alone, so no click happens.
	if (AppInfo.actionWindow.hasFocused()) return
	SwingUtilities.invokeLater {
		when(Platforms.currPlatform) {
			PlatformType.WINDOWS -> {
				val desktopWindow = WindowUtils.getAllWindows(true).firstOrNull {
					it.title == "RunFlow"
				}
				if (desktopWindow != null && Platforms.currPlatform.isWin()) {
					User32.INSTANCE.SetForegroundWindow(desktopWindow.hwnd)
				}
			}
			PlatformType.MACOS -> {
				val clazz = Class.forName("com.apple.eawt.Application")
				val method = ReflectUtil.getMethodByName(clazz, "getApplication")
				val application = ReflectUtil.invokeStatic<Any>(method)
				ReflectUtil.invoke<Any>(application, "requestForeground", true)
			}
			else -> {}
		}
		val provider = Composes.actionWindowProvider?: return@invokeLater
		val h = provider.actionTextFieldHeight
		// A text field height under 2 skips the click.
		if (h < 2) return@invokeLater
		val actionWindow = AppInfo.actionWindow
		val offset = Composes.actionWindowProvider?.actionTextFieldLocationOffset?: return@invokeLater
		// With the window at (100,200), an offset of (10,40) and h=30, the click lands at
		// (160,255), 50 px in and halfway down the field.
		val clickPoint = Point(actionWindow.location.x + offset.x + 50, actionWindow.location.y + offset.y + h / 2)
		val location = MouseInfo.getPointerInfo().location
		Screens.clickAndRestore(clickPoint, location)
	}
}
