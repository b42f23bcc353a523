/*
 * Reads the engine's output back as text to check layout, width limits and values at 32 and 48
 * columns. lines strips the style and cut commands and splits on newlines. The logo test serves a
 * small PNG both as a data URL and from a local HttpServer and looks for the expected raster bytes
 * inside the bill. A path the server doesn't serve shows that a failed logo is left out while the
 * header still prints.
 */
package com.cymeto.pos.plugins

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosEngineTest {

    private val items = listOf(
        EscPosEngine.BillItem("Masala Tea", 2, 15.0, ""),
        EscPosEngine.BillItem("Paneer Butter Masala with Extra Butter Naan", 3, 240.5, "less spicy please")
    )
    private val gst = GstBreakdown(taxable = 751.5, cgst = 18.79, sgst = 18.79, igst = 0.0, totalGst = 40.0, gstPercent = 5.0)

    /** The printed text lines, with the ESC/POS commands taken out. */
    private fun lines(bytes: ByteArray) =
        String(bytes, Charsets.ISO_8859_1).replace(Regex("\u001b@|\u001b[aE].|\u001d[!V]."), "").split("\n")

    private fun bill(width: Int, gstBreakdown: GstBreakdown?, logoUrl: String? = null) =
        EscPosEngine(width).buildBill(
            restaurantName = "CymeTo Cafe", items = items, totalAmount = 791.5, orderNumber = "1042",
            dateTime = "2026-12-15 12:30", orderType = "Dine-in", tableName = "T4", gstNumber = "27ABCDE1234F1Z5",
            address = "12 MG Road, Pune", phone = "020-1234567", logoUrl = logoUrl, gstBreakdown = gstBreakdown
        )

    @Test
    fun billReadsBackWithAndWithoutGstAndFitsItsPaper() {
        for (width in listOf(32, 48)) {
            val withGst = bill(width, gst)
            val text = lines(withGst)
            // Every line fits the width, including wrapped names and label–value rows.
            assertTrue(text.all { it.length <= width })
            // Output must start with the reset and end with the cut command.
            assertTrue(withGst.copyOfRange(0, 2).contentEquals(byteArrayOf(0x1B, 0x40)))
            assertArrayEquals(byteArrayOf(0x1D, 0x56, 1), withGst.copyOfRange(withGst.size - 3, withGst.size))
            for (expected in listOf("CymeTo Cafe", "12 MG Road, Pune", "Ph: 020-1234567", "GSTIN: 27ABCDE1234F1Z5",
                    "Order: 1042", "Date: 2026-12-15 12:30", "Type: Dine-in", "Table: T4", "  * less spicy please")) {
                // Lines are compared trimmed, so indentation such as the notes' two spaces doesn't
                // matter.
                assertTrue("$expected at $width", text.any { it.trim() == expected.trim() })
            }
            // At 32 columns, "   2" + "   15.00" + "    30.00" fill the 4-, 8- and 9-wide columns
            // after the 11-wide name.
            assertTrue(text.any { it.startsWith("Masala Tea") && it.endsWith("2   15.00    30.00") })
            assertTrue(text.any { it.startsWith("Paneer") && it.endsWith("3  240.50   721.50") })
            // Amounts are printed as given: total GST is not the sum of its parts.
            assertTrue(text.any { it.startsWith("CGST @ 2.5%") && it.endsWith("18.79") })
            assertTrue(text.any { it.startsWith("SGST @ 2.5%") && it.endsWith("18.79") })
            assertTrue(text.any { it.startsWith("Total GST") && it.endsWith("40.00") })
            assertTrue(text.any { it.startsWith("TOTAL") && it.endsWith("791.50") })
            // With igst at 0.0, no IGST line is printed.
            assertFalse(text.any { it.startsWith("IGST") })

            val plain = lines(bill(width, null))
            assertFalse(plain.any { it.contains("GST @") || it.startsWith("Taxable") || it.startsWith("Total GST") })
            assertTrue(plain.any { it.startsWith("TOTAL") && it.endsWith("791.50") })
        }
        // A nonzero igst adds the IGST line, and 12% shows as 12 there and as 6 on the CGST line.
        val igst = lines(bill(32, gst.copy(igst = 37.58, gstPercent = 12.0)))
        assertTrue(igst.any { it.startsWith("IGST @ 12%") && it.endsWith("37.58") })
        assertTrue(igst.any { it.startsWith("CGST @ 6%") })
    }

    /** A 10 x 2 PNG: pixels (0,0), (1,0) and (9,1) dark, the rest [background] (white unless given). */
    private fun png(background: Int = -1): ByteArray {
        val img = BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 10) for (y in 0 until 2) img.setRGB(x, y, background)
        img.setRGB(0, 0, 0xFF000000.toInt()); img.setRGB(1, 0, 0xFF202020.toInt()); img.setRGB(9, 1, 0xFF000000.toInt())
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /**
     * The bytes the bill must contain when the logo is the image from png().
     */
    private val raster = byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xC0.toByte(), 0, 0, 0x40)

    private fun ByteArray.indexOf(part: ByteArray) =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    @Test
    fun logoFromDataOrHttpUrlPrintsAsRasterAndAFailedLogoIsLeftOut() {
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        // The match must be past index 0, because the reset and centering come before the logo.
        assertTrue(bill(32, null, dataUrl).indexOf(raster) > 0)
        // A transparent background prints as paper, not as solid black.
        val clear = "data:image/png;base64," + Base64.encodeToString(png(background = 0), Base64.NO_WRAP)
        assertTrue(bill(32, null, clear).indexOf(raster) > 0)

        // Port 0 lets the system choose a free port, which server.address.port then reads.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { ex ->
            val body = png()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertTrue(bill(48, null, "$base/logo.png").indexOf(raster) > 0)
            val missing = bill(32, null, "$base/missing.png")
            // This path has no context on the server, so the request fails and no raster command
            // appears at all.
            assertEquals(-1, missing.indexOf(byteArrayOf(0x1D, 0x76, 0x30)))
            assertTrue(lines(missing).any { it == "CymeTo Cafe" })
        } finally {
            // The server is stopped in finally so a failed assertion doesn't leave it running.
            server.stop(0)
        }
    }

    @Test
    fun kotListsItemsAndNotesWithoutPrices() {
        val text = lines(EscPosEngine(32).buildKOT(items, orderNumber = "1042", tableName = "T4", tokenNumber = "17"))
        assertTrue(text.all { it.length <= 32 })
        for (expected in listOf("KITCHEN ORDER", "Order: 1042", "Table: T4", "Token: 17", "2 x Masala Tea", "  * less spicy please")) {
            assertTrue(expected, text.contains(expected))
        }
        // The long name wraps, and at 32 columns its first line is "3 x Paneer Butter Masala
        // with".
        assertTrue(text.any { it.startsWith("3 x Paneer Butter Masala") })
        assertFalse(text.any { it.contains("240") || it.contains("15.00") })
    }

    @Test
    fun testPageShowsItsWidthAndFitsIt() {
        for (width in listOf(32, 48)) {
            val text = lines(EscPosEngine(width).buildSimpleTest())
            assertTrue(text.all { it.length <= width })
            assertTrue(text.any { it.contains("$width") })
            // The digit ruler is the one line exactly as long as the width.
            assertTrue(text.any { it.length == width })
        }
    }
}
