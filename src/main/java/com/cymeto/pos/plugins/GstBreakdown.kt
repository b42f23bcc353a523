/*
 * Immutable holder of six Double values, with equality, hashing and copy generated because it is a
 * data class.
 */
package com.cymeto.pos.plugins

data class GstBreakdown(
    val taxable:    Double,
    val cgst:       Double,
    val sgst:       Double,
    val igst:       Double,
    val totalGst:   Double,
    val gstPercent: Double
)
