/*
 * JNA SIZE structure, passed by value in the GetImage call.
 */
package top.myrest.myflow.file

import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinUser

internal class SIZEByValue(w: Int, h: Int) : WinUser.SIZE(w, h), Structure.ByValue
