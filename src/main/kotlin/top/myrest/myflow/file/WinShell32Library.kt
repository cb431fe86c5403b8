/*
 * Extends JNA's Shell32 mapping with SHCreateItemFromParsingName, loaded from shell32, which
 * WinExeIconExtractor uses to turn a file path into a shell item pointer.
 */
package top.myrest.myflow.file

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference

internal interface WinShell32Library : Shell32 {
    fun SHCreateItemFromParsingName(path: WString, pointer: Pointer?, guid: Guid.REFIID, reference: PointerByReference?): WinNT.HRESULT

    companion object {
        /**
         * Loaded on first access to the companion.
         */
        val INSTANCE: WinShell32Library = Native.load("shell32", WinShell32Library::class.java)
    }
}
