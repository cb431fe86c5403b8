/*
 * Produces icons for Windows .exe and .lnk files through the shell image factory over JNA and
 * stores them as PNG files under the app directory. getOrExtract first consults the in-memory set
 * of failed paths, then a PNG named after the path and size, and only then calls extractIcon.
 * extractIcon asks getHBITMAPForFile for a native bitmap and copies its pixels into a
 * BufferedImage. Failed extractions, and images whose saved PNG matches EMPTY_MD5, are recorded in
 * nullCache, so later calls for that path return null at once.
 */
package top.myrest.myflow.file

import cn.hutool.core.img.ImgUtil
import cn.hutool.core.io.FileUtil
import cn.hutool.crypto.SecureUtil

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.ptr.PointerByReference

import java.awt.image.BufferedImage
import java.io.File

import top.myrest.myflow.AppInfo

/**
 * nullCache is shared by every caller for the life of the process.
 */
object WinExeIconExtractor {

    /**
     * 无法抽取图标的文件路径
     */
    private val nullCache = HashSet<String>()

    /**
     * 存图标的位置
     */
    private val iconStorePath = "${AppInfo.appDir}${File.separator}exeIcons"

    /**
     * 空图标的md5值
     */
    private const val EMPTY_MD5 = "9331eba4ba8b0f316c2ebaa3511e4c6d"

    /**
     * Returns the stored PNG's absolute path when it already exists, otherwise the newly drawn
     * BufferedImage, or null, so callers must handle both types. cacheNull applies only to
     * extraction failures; an empty icon is always recorded.
     */
    fun getOrExtract(exeFilePath: String, width: Int, height: Int, cacheNull: Boolean = true): Any? {
        if (!isWinApp(exeFilePath)) return null
        if (nullCache.contains(exeFilePath)) return null
        // For example, "C:\\Apps\\a.exe" at 128x128 becomes "C__Apps_a.exe.128_128.png", so each
        // size gets its own file.
        val storeName = exeFilePath.replace(Regex("[:\\\\/]"), "_") + ".${width}_$height.png"

        val file = File("${iconStorePath}${File.separator}$storeName")
        if (file.exists()) {
            return file.absolutePath
        }

        val image = extractIcon(exeFilePath, width, height)
        if (image == null) {
            cacheNull(exeFilePath, cacheNull)
            return null
        }
        // The image is written before the check because the hash is taken over the PNG file on
        // disk.
        ImgUtil.write(image, file)
        return if (SecureUtil.md5(file) == EMPTY_MD5) {
            FileUtil.del(file)
            cacheNull(exeFilePath, true)
            null
        } else {
            image
        }
    }

    fun extractIcon(exeFilePath: String, width: Int, height: Int): BufferedImage? {
        if (!isWinApp(exeFilePath)) return null
        val hbmp = getHBITMAPForFile(width, height, exeFilePath)

        val bmp = WinGDI.BITMAP()
        try {
            // GetObject fills the struct's native memory, and read() then copies it into the Java
            // fields.
            val result = GDI32.INSTANCE.GetObject(hbmp, bmp.size(), bmp.pointer)

            // If the return value is less than or equal to zero, then an error has occurred.
            if (result <= 0) {
                return null
            }

            bmp.read()
            val w = bmp.bmWidth.toInt()
            val h = bmp.bmHeight.toInt()

            val hdc: WinDef.HDC = User32.INSTANCE.GetDC(null)

            val bitmapinfo: WinGDI.BITMAPINFO = WinGDI.BITMAPINFO()
            // biSize must be set so GetDIBits can recognise the header layout.
            bitmapinfo.bmiHeader.biSize = bitmapinfo.bmiHeader.size()

            // With a null pixel buffer, this call fills only the header, which read() copies back
            // so biSizeImage can size the buffer below.
            var resultOfDrawing = GDI32.INSTANCE.GetDIBits(
                hdc, hbmp, 0, 0, null, bitmapinfo,
                WinGDI.DIB_RGB_COLORS
            )
            require(resultOfDrawing != 0) { "GetDIBits should not return 0" }
            bitmapinfo.read()

            val lpPixels = Memory(bitmapinfo.bmiHeader.biSizeImage.toLong())
            bitmapinfo.bmiHeader.biCompression = WinGDI.BI_RGB
            // A negative height requests top-down rows, matching BufferedImage's row order.
            bitmapinfo.bmiHeader.biHeight = -h

            resultOfDrawing = GDI32.INSTANCE.GetDIBits(
                hdc, hbmp, 0, bitmapinfo.bmiHeader.biHeight, lpPixels, bitmapinfo,
                WinGDI.DIB_RGB_COLORS
            )
            // The DC is released before the check below, so a failed second call still returns it.
            User32.INSTANCE.ReleaseDC(null, hdc)
            require(resultOfDrawing != 0) { "GetDIBits should not return 0" }

            // Each int becomes one ARGB pixel; a 128x128 bitmap gives 16384 values.
            val colorArray = lpPixels.getIntArray(0, w * h)
            val bi = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            bi.setRGB(0, 0, w, h, colorArray, 0, w)
            return bi
        } finally {
            // The bitmap is deleted on every exit, including the early null return.
            GDI32.INSTANCE.DeleteObject(hbmp)
        }
    }

    /**
     * Clearing happens before adding, so the set never exceeds 1025 entries.
     */
    private fun cacheNull(exeFilePath: String, cacheNull: Boolean) {
        if (nullCache.size > 1024) {
            nullCache.clear()
        }
        if (cacheNull) {
            nullCache.add(exeFilePath)
        }
    }

    private fun getHBITMAPForFile(width: Int, height: Int, fileName: String): WinDef.HBITMAP? {
        var hr = Ole32.INSTANCE.CoInitialize(null)
        if (COMUtils.SUCCEEDED(hr)) try {
            val pShellItemRef = PointerByReference()
            val uuidIShellItem = Guid.IID("BCC18B79-BA16-442F-80C4-8A59C30C463B")
            val pathWStr = WString(fileName)
            // The path is parsed into a shell item exposing the requested interface; on failure,
            // the method falls through to null.
            hr = WinShell32Library.INSTANCE.SHCreateItemFromParsingName(pathWStr, null, Guid.REFIID(uuidIShellItem), pShellItemRef)
            if (COMUtils.SUCCEEDED(hr)) {
                val pShellItem: Pointer = pShellItemRef.value
                val pIShellItemImageFactory = IShellItemImageFactory(pShellItem)
                val pHBitmapRef = PointerByReference()
                hr = pIShellItemImageFactory.GetImage(SIZEByValue(width, height), 0, pHBitmapRef)
                // The factory is released right after GetImage; the returned HBITMAP outlives it
                // and is deleted by extractIcon.
                pIShellItemImageFactory.Release()
                if (COMUtils.SUCCEEDED(hr)) {
                    return WinDef.HBITMAP(pHBitmapRef.value)
                }
            }
        } finally {
            // Each successful CoInitialize, including an already initialised thread, is balanced.
            Ole32.INSTANCE.CoUninitialize()
        }
        // Reached when COM initialisation, item creation or GetImage fails.
        return null
    }
}
