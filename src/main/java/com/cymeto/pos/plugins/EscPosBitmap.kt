/*
 * Turns a logo given as a data URL or an http(s) address into the bytes of one ESC/POS GS v 0
 * raster command. loadAndRasterize picks a decoder by the URL prefix, shrinks the bitmap to the
 * dot width, packs it at one bit per pixel, and recycles the bitmaps it has finished with. An
 * image that fails to decode, or any exception, gives null.
 */
package com.cymeto.pos.plugins

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object EscPosBitmap {

    /**
     * @param logoUrl `data:image/...` (base64 or URL-encoded text) or an http(s) URL
     * @param maxWidthDots maximum width in px
     */
    fun loadAndRasterize(logoUrl: String?, maxWidthDots: Int): ByteArray? {
        val u = logoUrl?.trim().orEmpty()
        if (u.isEmpty()) return null
        return try {
            val bmp = when {
                u.startsWith("data:image/", ignoreCase = true) -> decodeDataUrlBitmap(u)
                else -> loadBitmapFromHttp(u)
            } ?: return null
            val scaled = scaleDown(bmp, maxWidthDots)
            // scaleDown hands back the same object when no scaling is needed, so the source is
            // recycled only when a new bitmap was made; otherwise the raster step would read a
            // recycled bitmap.
            if (scaled != bmp) bmp.recycle()
            val bytes = toGsV0Raster(scaled)
            scaled.recycle()
            bytes
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeDataUrlBitmap(dataUrl: String): Bitmap? {
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return null
        val meta = dataUrl.substring(0, comma)
        val payload = dataUrl.substring(comma + 1)
        val bytes: ByteArray = if (meta.contains("base64", ignoreCase = true)) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            // Without a base64 marker, the payload is percent-decoded as UTF-8 text and its bytes
            // are handed to BitmapFactory.
            URLDecoder.decode(payload, StandardCharsets.UTF_8.name()).toByteArray(Charsets.UTF_8)
        }
        if (bytes.isEmpty()) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun loadBitmapFromHttp(u: String): Bitmap? {
        val conn = URL(u).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            conn.connect()
            // decodeStream gives null for content it cannot decode, and the caller then returns
            // null; disconnect runs even when reading throws.
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun scaleDown(bmp: Bitmap, maxWidth: Int): Bitmap {
        if (bmp.width <= maxWidth) return bmp
        val ratio = maxWidth.toFloat() / bmp.width
        // For a 1000×500 image and 384 dots: ratio 0.384, so the height is 192. The floor of 1
        // keeps very flat images from reaching zero height.
        val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, maxWidth, h, true)
    }

    /** GS v 0: a raster image, each pixel set or not by a grey threshold. */
    private fun toGsV0Raster(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // Rows are padded to whole bytes: a width of 100 gives 13 bytes, and the last 4 bits stay
        // 0.
        val bytesPerRow = (w + 7) / 8
        val out = ByteArrayOutputStream(bytesPerRow * h + 8)
        // Header: GS 'v' '0', mode 0, then the width in bytes and the height in dots, each sent
        // low byte first.
        out.write(0x1D)
        out.write(0x76)
        out.write(0x30)
        out.write(0)
        out.write(bytesPerRow and 0xff)
        out.write((bytesPerRow shr 8) and 0xff)
        out.write(h and 0xff)
        out.write((h shr 8) and 0xff)
        for (y in 0 until h) {
            for (xb in 0 until bytesPerRow) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xb * 8 + bit
                    if (x < w) {
                        val c = bitmap.getPixel(x, y)
                        val a = Color.alpha(c)
                        // A black pixel at alpha 128 gives (0·128 + 255·127)/255 = 127, just under
                        // the threshold, so it prints.
                        val gray = ((Color.red(c) + Color.green(c) + Color.blue(c)) / 3 * a + 255 * (255 - a)) / 255
                        // Pixels darker than mid-grey set their bit, with the leftmost pixel in
                        // the high bit. The grey is taken over white paper, so transparent pixels
                        // stay unprinted.
                        if (gray < 128) b = b or (0x80 shr bit)
                    }
                }
                out.write(b)
            }
        }
        return out.toByteArray()
    }
}
