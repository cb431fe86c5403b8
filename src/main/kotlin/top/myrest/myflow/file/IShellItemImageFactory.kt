package top.myrest.myflow.file

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference

/**
 * JNA binding for the IShellItemImageFactory COM interface; GetImage is vtable slot 3.
 */
internal class IShellItemImageFactory(pvInstance: Pointer): Unknown(pvInstance) {
    fun GetImage(size: SIZEByValue, flags: Int, bitmap: PointerByReference): WinNT.HRESULT {
        // Slot 3 follows the three IUnknown methods, and the interface pointer goes first as the
        // implicit this argument.
        return _invokeNativeObject(3, arrayOf(pointer, size, flags, bitmap), WinNT.HRESULT::class.java) as WinNT.HRESULT
    }
}
