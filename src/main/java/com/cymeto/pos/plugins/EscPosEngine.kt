/*
 * Turns order data into one ESC/POS byte stream per printout. Each build method starts a Builder
 * with a printer reset, adds alignment, bold and tall switches around lines of ASCII text, and
 * ends with blank feeds and a cut. The layout is fixed to paperWidth columns: wrap splits text to
 * fit, row puts a label on the left and a value on the right, and the bill's item table splits the
 * width into a name column and fixed qty, price and amount columns. Styles stay set in the printer
 * until changed, so each switch turned on is turned off again before the next section.
 */
package com.cymeto.pos.plugins

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Builds bills, kitchen tickets and the test page as ESC/POS bytes for a roll of [paperWidth]
 * characters a line (32 on 58 mm paper, 48 on 80 mm). Text goes out as ASCII, which every such
 * printer's default code page takes; other characters print as '?'.
 */
class EscPosEngine(private val paperWidth: Int) {

    /**
     * One order line. Its amount is always computed as qty × price, and its notes print under it
     * only when they are not blank.
     */
    data class BillItem(
        val name: String,
        val qty: Int,
        val price: Double,
        val notes: String
    )

    companion object {
        private const val ESC = 0x1B
        private const val GS = 0x1D
        /** Font A is 12 dots wide: 32 columns are 384 dots, 48 are 576. */
        private const val DOTS_PER_CHAR = 12
        /**
         * The bill's fixed columns add up to 21, which leaves the name column 11 characters on
         * 32-column paper and 27 on 48-column paper.
         */
        private const val QTY_WIDTH = 4
        private const val PRICE_WIDTH = 8
        private const val AMOUNT_WIDTH = 9
    }

    /**
     * Collects the bytes in memory. Every method returns the builder so calls can chain, and
     * nothing leaves it until out is read.
     */
    private class Builder {
        val out = ByteArrayOutputStream()
        fun cmd(vararg bytes: Int) = apply { bytes.forEach { out.write(it) } }
        fun raw(bytes: ByteArray) = apply { out.write(bytes) }
        /**
         * The newline makes the printer print the buffered text and advance. The default empty
         * text gives a blank line.
         */
        fun line(text: String = "") = apply { raw((text + "\n").toByteArray(Charsets.US_ASCII)) }
        /**
         * ESC a takes 1 to center and 0 to left-align, and the setting holds for all following
         * lines.
         */
        fun align(center: Boolean) = cmd(ESC, 'a'.code, if (center) 1 else 0)
        fun bold(on: Boolean) = cmd(ESC, 'E'.code, if (on) 1 else 0)
        /** GS ! 0x01 doubles the height only, so a line keeps its column count. */
        fun tall(on: Boolean) = cmd(GS, '!'.code, if (on) 0x01 else 0x00)
        /**
         * Four blank lines advance the paper before GS V cuts it.
         */
        fun feedAndCut() = line().line().line().line().cmd(GS, 'V'.code, 1)
    }

    fun buildBill(
        restaurantName: String,
        items: List<BillItem>,
        totalAmount: Double,
        orderNumber: String? = null,
        dateTime: String? = null,
        orderType: String? = null,
        tableName: String? = null,
        gstNumber: String? = null,
        address: String? = null,
        phone: String? = null,
        logoUrl: String? = null,
        gstBreakdown: GstBreakdown? = null
    ): ByteArray {
        // ESC @ resets the printer, so styles left over from an earlier job don't carry into this
        // one. Centering covers the logo and the header.
        val b = Builder().cmd(ESC, '@'.code).align(true)
        // The logo gets paperWidth × 12 dots (384 on 32 columns). When loadAndRasterize returns
        // null, the logo and its trailing line are both skipped.
        EscPosBitmap.loadAndRasterize(logoUrl, paperWidth * DOTS_PER_CHAR)?.let { b.raw(it).line() }
        b.bold(true).tall(true)
        // The name wraps at the full paperWidth, because tall mode doubles only the height.
        b.wrapped(restaurantName).tall(false).bold(false)
        if (!address.isNullOrBlank()) b.wrapped(address)
        // orderInfo prints nothing for a null or blank value, so a missing field leaves no empty
        // label line.
        orderInfo(b, "Ph", phone)
        orderInfo(b, "GSTIN", gstNumber)
        b.align(false).line(rule())
        orderInfo(b, "Order", orderNumber)
        orderInfo(b, "Date", dateTime)
        orderInfo(b, "Type", orderType)
        orderInfo(b, "Table", tableName)
        // The rule under the order block prints only if at least one of the four fields printed,
        // so two rules never sit back to back.
        if (listOf(orderNumber, dateTime, orderType, tableName).any { !it.isNullOrBlank() }) {
            b.line(rule())
        }

        // The name column takes whatever the fixed columns leave: 32 − 21 = 11. The
        // coerceAtLeast(1) keeps wrap's width positive on paper under 22 columns.
        val nameWidth = (paperWidth - QTY_WIDTH - PRICE_WIDTH - AMOUNT_WIDTH).coerceAtLeast(1)
        b.bold(true)
            .line(
                "Item".padEnd(nameWidth) + "Qty".padStart(QTY_WIDTH) +
                    "Price".padStart(PRICE_WIDTH) + "Amount".padStart(AMOUNT_WIDTH)
            )
            .bold(false)
        for (item in items) {
            // A long name wraps inside the name column. At 11 columns, "Paneer Butter Masala with
            // Extra Butter Naan" becomes "Paneer", "Butter", "Masala with", "Extra", "Butter
            // Naan", and only the first of these shares the row with the numbers.
            val names = wrap(item.name, nameWidth)
            b.line(
                names.first().padEnd(nameWidth) + item.qty.toString().padStart(QTY_WIDTH) +
                    money(item.price).padStart(PRICE_WIDTH) +
                    money(item.qty * item.price).padStart(AMOUNT_WIDTH)
            )
            // Continuation lines are not padded and print alone, starting at the left edge.
            names.drop(1).forEach { b.line(it) }
            notes(b, item)
        }
        b.line(rule())

        if (gstBreakdown != null) {
            // The CGST and SGST labels show half of gstPercent, so 5.0 gives 2.5 and 12.0 gives 6.
            // The amounts print as given and are never recomputed.
            val half = percent(gstBreakdown.gstPercent / 2)
            b.line(row("Taxable", money(gstBreakdown.taxable)))
            b.line(row("CGST @ $half%", money(gstBreakdown.cgst)))
            b.line(row("SGST @ $half%", money(gstBreakdown.sgst)))
            // The IGST line appears only when igst is not exactly 0.0.
            if (gstBreakdown.igst != 0.0) {
                b.line(row("IGST @ ${percent(gstBreakdown.gstPercent)}%", money(gstBreakdown.igst)))
            }
            b.line(row("Total GST", money(gstBreakdown.totalGst)))
            b.line(rule())
        }
        b.bold(true).tall(true).line(row("TOTAL", money(totalAmount))).tall(false).bold(false)
        return b.feedAndCut().out.toByteArray()
    }

    fun buildKOT(
        items: List<BillItem>,
        orderNumber: String? = null,
        tableName: String? = null,
        tokenNumber: String? = null
    ): ByteArray {
        val b = Builder().cmd(ESC, '@'.code).align(true).bold(true).tall(true)
            .line("KITCHEN ORDER").tall(false).bold(false).align(false).line(rule())
        orderInfo(b, "Order", orderNumber)
        orderInfo(b, "Table", tableName)
        orderInfo(b, "Token", tokenNumber)
        // Item lines are bold. notes is called with bold switched off, so only the item text is
        // emphasized.
        b.line(rule()).bold(true)
        for (item in items) {
            b.wrapped("${item.qty} x ${item.name}")
            b.bold(false)
            notes(b, item)
            b.bold(true)
        }
        // The loop ends with bold on, so it is switched off before the closing rule.
        return b.bold(false).line(rule()).feedAndCut().out.toByteArray()
    }

    fun buildSimpleTest(): ByteArray {
        val b = Builder().cmd(ESC, '@'.code).align(true).bold(true).tall(true)
            .line("TEST PRINT").tall(false).bold(false)
        b.wrapped("Paper width: $paperWidth characters").line(rule())
            .line((1..paperWidth).joinToString("") { (it % 10).toString() }).line(rule())
        return b.wrapped("Printer OK").align(false).feedAndCut().out.toByteArray()
    }

    /** [text] wrapped to the paper's width, a line each. */
    private fun Builder.wrapped(text: String) = apply { wrap(text, paperWidth).forEach { line(it) } }

    private fun orderInfo(b: Builder, label: String, value: String?) {
        // Prints "label: value" wrapped to the paper. A null or blank value prints nothing, not
        // even the label.
        if (!value.isNullOrBlank()) b.wrapped("$label: $value")
    }

    /** The item's notes under it, indented. */
    private fun notes(b: Builder, item: BillItem) {
        // The note wraps two columns narrower and then gets a two-space indent, so each line still
        // fits paperWidth.
        if (item.notes.isNotBlank()) wrap("* ${item.notes}", paperWidth - 2).forEach { b.line("  $it") }
    }

    private fun rule() = "-".repeat(paperWidth)

    /** The label on the left and the value on the right of one line; a long label wraps. */
    private fun row(label: String, value: String): String {
        // The label wraps to the width left after the value and one space. For "TOTAL" and
        // "791.50" on 32 columns, that width is 25.
        val labels = wrap(label, (paperWidth - value.length - 1).coerceAtLeast(1))
        val last = labels.last()
        // Every label line except the last is padded to the full width and ends with its own
        // newline. The caller's line() adds the final newline.
        val head = labels.dropLast(1).joinToString("") { it.padEnd(paperWidth) + "\n" }
        // The value is padded to fill what the last label line leaves: "TOTAL" (5 characters) plus
        // "791.50".padStart(27) makes exactly 32.
        return head + last + value.padStart(paperWidth - last.length)
    }

    /**
     * Locale.US fixes the decimal point as '.' whatever the device locale, so 30.0 prints as
     * "30.00".
     */
    private fun money(amount: Double) = String.format(Locale.US, "%.2f", amount)

    /**
     * Whole values drop their decimals, so 6.0 gives "6". Other values go to two places with
     * trailing zeros trimmed, so 2.5 goes from "2.50" to "2.5".
     */
    private fun percent(value: Double) =
        if (value == Math.floor(value)) value.toLong().toString()
        else String.format(Locale.US, "%.2f", value).trimEnd('0')

    /** Splits [text] into lines of at most [width] characters, at spaces where it can. */
    private fun wrap(text: String, width: Int): List<String> {
        val lines = mutableListOf<String>()
        var current = ""
        // The text is trimmed and split on runs of whitespace. Blank text gives a single empty
        // word, which skips the inner loop.
        for (word in text.trim().split(Regex("\\s+"))) {
            var rest = word
            while (rest.isNotEmpty()) {
                val sep = if (current.isEmpty()) "" else " "
                if (current.length + sep.length + rest.length <= width) {
                    current += sep + rest
                    rest = ""
                } else if (current.isNotEmpty()) {
                    // Closes the full line and keeps rest unchanged, so the same word is tried
                    // again on a fresh line.
                    lines.add(current)
                    current = ""
                } else {
                    // Only a word longer than the whole width reaches this branch, and it is cut
                    // into width-sized pieces. A 15-character word at width 11 yields 11
                    // characters here, and the other 4 continue on the next line.
                    lines.add(rest.take(width))
                    rest = rest.drop(width)
                }
            }
        }
        // Empty text still yields one empty line, so first() and last() in the callers always have
        // an element.
        if (current.isNotEmpty() || lines.isEmpty()) lines.add(current)
        return lines
    }
}
